-- For the start (discordverify) and the tests (discordverify_test)
CREATE DATABASE IF NOT EXISTS discordverify;
CREATE DATABASE IF NOT EXISTS discordverify_test;
CREATE USER IF NOT EXISTS 'discordverify'@'%' IDENTIFIED BY 'discordverify';
GRANT ALL ON `discordverify%`.* TO 'discordverify'@'%';
