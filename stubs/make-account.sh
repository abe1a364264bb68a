#!/usr/bin/env bash
# Stand-in for the maker's sign-up page (a sign-in service, not rebuilt): creates an
# account on this machine's MariaDB: the database kk<user> with the schema that ships
# with the program, and the user with its password, allowed to connect over TCP from here.
# Usage: stubs/make-account.sh USER PASSWORD   (run as root; MariaDB must be running)
set -eu
user=$1 pass=$2
here=$(cd "$(dirname "$0")/.." && pwd)
case $user in *[!A-Za-z0-9_]*|'') echo "user: letters, digits and _ only" >&2; exit 2;; esac
pass_sql=${pass//\'/\'\'}
mariadb -u root <<SQL
DROP DATABASE IF EXISTS kk$user;
CREATE DATABASE kk$user;
CREATE OR REPLACE USER '$user'@'localhost' IDENTIFIED BY '$pass_sql';
CREATE OR REPLACE USER '$user'@'127.0.0.1' IDENTIFIED BY '$pass_sql';
GRANT ALL ON kk$user.* TO '$user'@'localhost';
GRANT ALL ON kk$user.* TO '$user'@'127.0.0.1';
SQL
mariadb -u root "kk$user" < "$here/src/main/resources/schema.sql"
echo "account $user created"
