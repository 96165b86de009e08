#!/usr/bin/env bash
# Sets up the database for the OSM programs on this machine, as root: installs Debian's
# postgresql-15-postgis-3 when PostGIS is missing, starts the PostgreSQL 15 cluster, gives the
# user postgres the password postgres and creates the database osm with the postgis and hstore
# extensions. Running it again changes nothing.
set -euo pipefail

if [ ! -e /usr/share/postgresql/15/extension/postgis.control ]; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq postgresql-15-postgis-3
fi

pg_lsclusters -h | grep -q '^15 *main ' || pg_createcluster 15 main
pg_lsclusters -h | grep -q '^15 *main .*online' || pg_ctlcluster 15 main start

psql_admin() { PGOPTIONS='--client-min-messages=warning' runuser -u postgres -- psql -X -q -v ON_ERROR_STOP=1 "$@"; }

psql_admin -v pw=postgres <<'SQL'
ALTER USER postgres PASSWORD :'pw';
SQL
if [ -z "$(psql_admin -tA -c "SELECT 1 FROM pg_database WHERE datname = 'osm'")" ]; then
  psql_admin -c 'CREATE DATABASE osm'
fi
psql_admin -d osm -c 'CREATE EXTENSION IF NOT EXISTS postgis' -c 'CREATE EXTENSION IF NOT EXISTS hstore'
echo "Database osm ready: jdbc:postgresql://127.0.0.1/osm, user postgres, password postgres"
