"""Stand-in for WeChat's servers (api.weixin.qq.com, api.mch.weixin.qq.com), which can't be reached here: serves
on port 443 what the wechat and wepay-core libraries call. Usage: wechat_stub.py CERT KEY MCH_NO=MCH_KEY ..."""
import hashlib
import json
import secrets
import ssl
import sys
import xml.etree.ElementTree as ET
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

MCH_KEYS = dict(arg.split("=", 1) for arg in sys.argv[3:])
TOKENS, ORDERS = set(), {}
JSAPI_FIELDS = ("appid", "mch_id", "nonce_str", "body", "out_trade_no", "total_fee", "spbill_create_ip",
                "notify_url", "trade_type", "openid")


def sign(fields, key):
    text = "&".join(f"{k}={v}" for k, v in sorted(fields.items()) if k != "sign" and v)
    return hashlib.md5(f"{text}&key={key}".encode()).hexdigest().upper()


class Handler(BaseHTTPRequestHandler):
    def reply(self, body):
        data = body.encode()
        self.send_response(200)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        url = urlparse(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        if url.path == "/cgi-bin/token":
            if not query.get("appid") or not query.get("secret"):
                answer = {"errcode": 41002, "errmsg": "appid or secret missing"}
            else:
                TOKENS.add(token := secrets.token_hex(16))
                answer = {"access_token": token, "expires_in": 7200}
        elif url.path == "/cgi-bin/ticket/getticket":
            if query.get("access_token") not in TOKENS:
                answer = {"errcode": 40001, "errmsg": "invalid credential, access_token is invalid"}
            else:
                answer = {"errcode": 0, "errmsg": "ok", "ticket": secrets.token_hex(16), "expires_in": 7200}
        else:
            return self.send_error(404)
        self.reply(json.dumps(answer))

    def do_POST(self):
        fields = {e.tag: (e.text or "") for e in ET.fromstring(self.rfile.read(int(self.headers["Content-Length"])))}
        key = MCH_KEYS.get(fields.get("mch_id"))
        if key is None or fields.get("sign") != sign(fields, key):
            return self.answer({"return_code": "FAIL", "return_msg": "SIGNERROR"}, None)
        order = (fields["mch_id"], fields.get("out_trade_no"))
        result = {"return_code": "SUCCESS", "return_msg": "OK", "appid": fields.get("appid", ""),
                  "mch_id": fields["mch_id"], "nonce_str": secrets.token_hex(16), "result_code": "SUCCESS"}
        if self.path == "/pay/unifiedorder":
            missing = [f for f in JSAPI_FIELDS if not fields.get(f)]
            if missing:
                result.update(result_code="FAIL", err_code="PARAM_ERROR", err_code_des="missing " + ",".join(missing))
            else:
                ORDERS[order] = "NOTPAY"
                result.update(trade_type=fields["trade_type"], prepay_id="wx" + secrets.token_hex(14))
        elif self.path == "/pay/closeorder":
            if order not in ORDERS:
                result.update(result_code="FAIL", err_code="ORDERNOTEXIST", err_code_des="order does not exist")
            else:
                ORDERS[order] = "CLOSED"
        else:
            return self.send_error(404)
        self.answer(result, key)

    def answer(self, fields, key):
        if key:
            fields["sign"] = sign(fields, key)
        self.reply("<xml>" + "".join(f"<{k}><![CDATA[{v}]]></{k}>" for k, v in fields.items()) + "</xml>")


server = ThreadingHTTPServer(("127.0.0.1", 443), Handler)
context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
context.load_cert_chain(sys.argv[1], sys.argv[2])
server.socket = context.wrap_socket(server.socket, server_side=True)
server.serve_forever()
