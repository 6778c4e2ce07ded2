#!/usr/bin/env bash
# 安装（如缺少）并启动 MariaDB（lower_case_table_names=1，独立数据目录），建库 jes、用户 jes，载入表结构与启动数据。
set -euo pipefail
ROOT="$(cd "$(dirname "$0")/.." && pwd)"
DATA="${JES_DB_DIR:-/var/tmp/jes-mariadb}"
SOCK="$DATA/mysqld.sock"
PORT="${JES_DB_PORT:-3306}"

if ! command -v mariadbd >/dev/null 2>&1; then
	apt-get update -qq
	DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server >/dev/null
	service mariadb stop >/dev/null 2>&1 || true # 只用下面自己的实例
fi
if [ ! -d "$DATA/mysql" ]; then
	mkdir -p "$DATA"
	chown mysql:mysql "$DATA"
	mysql_install_db --user=mysql --datadir="$DATA" --lower-case-table-names=1 \
		--auth-root-authentication-method=normal >/dev/null
fi
if ! mariadb-admin --socket="$SOCK" -uroot ping >/dev/null 2>&1; then
	nohup mariadbd --user=mysql --datadir="$DATA" --socket="$SOCK" --port="$PORT" --bind-address=127.0.0.1 \
		--lower-case-table-names=1 --skip-log-bin --character-set-server=utf8mb4 >"$DATA/server.log" 2>&1 &
	for i in $(seq 1 60); do
		mariadb-admin --socket="$SOCK" -uroot ping >/dev/null 2>&1 && break
		sleep 1
	done
fi
mariadb --socket="$SOCK" -uroot <<SQL
CREATE DATABASE IF NOT EXISTS jes DEFAULT CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'jes'@'localhost' IDENTIFIED BY 'jes';
CREATE USER IF NOT EXISTS 'jes'@'127.0.0.1' IDENTIFIED BY 'jes';
GRANT ALL PRIVILEGES ON jes.* TO 'jes'@'localhost';
GRANT ALL PRIVILEGES ON jes.* TO 'jes'@'127.0.0.1';
SQL
mariadb --socket="$SOCK" -uroot --default-character-set=utf8mb4 jes <"$ROOT/src/main/resources/db/schema.sql"
mariadb --socket="$SOCK" -uroot --default-character-set=utf8mb4 jes <"$ROOT/src/main/resources/db/data.sql"
echo "MariaDB ready on port $PORT (socket $SOCK)"
