CREATE TABLE IF NOT EXISTS wechat_mp (
    id INT AUTO_INCREMENT PRIMARY KEY,
    appid VARCHAR(64),
    secret VARCHAR(64),
    mch_id INT
);

CREATE TABLE IF NOT EXISTS wechat_mch (
    id INT AUTO_INCREMENT PRIMARY KEY,
    mch_no VARCHAR(32),
    mch_key VARCHAR(64),
    p12 BLOB
);

CREATE TABLE IF NOT EXISTS wechat_app (
    id INT AUTO_INCREMENT PRIMARY KEY,
    mpid INT,
    agent_id INT
);

CREATE TABLE IF NOT EXISTS wechat_user (
    id INT AUTO_INCREMENT PRIMARY KEY,
    openid VARCHAR(64)
);
