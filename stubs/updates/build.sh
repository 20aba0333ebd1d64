#!/usr/bin/env bash
# Stand-in update server: builds the disc database ege_math_2026.db from ege_math_2026.sql with sqlite3.
# Serve this folder afterwards: python3 -m http.server --bind 127.0.0.1 8091 --directory stubs/updates
set -e
cd "$(dirname "$0")"
rm -f ege_math_2026.db
sqlite3 ege_math_2026.db < ege_math_2026.sql
