-- Stand-in for the school's MySQL database Aula, on local MariaDB (this machine only).
-- The device id that the program reads is ConfiguraParametros.idioma. Two accounts: the one the
-- program uses by default (nuevo), and the one that stubs/plantilla.fac names for an online school.
-- Load it as root: mysql < stubs/aula.sql
CREATE DATABASE IF NOT EXISTS Aula;
CREATE TABLE IF NOT EXISTS Aula.ConfiguraParametros (idioma VARCHAR(20));
DELETE FROM Aula.ConfiguraParametros;
INSERT INTO Aula.ConfiguraParametros (idioma) VALUES ('7');
CREATE USER IF NOT EXISTS 'nuevo'@'localhost' IDENTIFIED BY 'DB_PASSWORD';
CREATE USER IF NOT EXISTS 'nuevo'@'127.0.0.1' IDENTIFIED BY 'DB_PASSWORD';
CREATE USER IF NOT EXISTS 'aula_online_user'@'localhost' IDENTIFIED BY 'plantilla_online_password_stand_in_123456';
CREATE USER IF NOT EXISTS 'aula_online_user'@'127.0.0.1' IDENTIFIED BY 'plantilla_online_password_stand_in_123456';
GRANT SELECT ON Aula.* TO 'nuevo'@'localhost', 'nuevo'@'127.0.0.1',
    'aula_online_user'@'localhost', 'aula_online_user'@'127.0.0.1';
