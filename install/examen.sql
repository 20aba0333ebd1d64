-- Schema of examen.db, with the rows a fresh database needs (no licence data).
-- The admin login admin/admin is a placeholder: change it.

CREATE TABLE users (
    id          INTEGER PRIMARY KEY AUTOINCREMENT,
    login       TEXT,
    pass        TEXT,
    name        TEXT,
    surname     TEXT,
    patronymic  TEXT,
    type        TEXT
);

CREATE TABLE groups (
    id          INTEGER PRIMARY KEY AUTOINCREMENT,
    group_name  TEXT,
    group_type  INTEGER
);

CREATE TABLE users_to_groups (
    id          INTEGER PRIMARY KEY AUTOINCREMENT,
    id_users    INTEGER,
    id_groups   INTEGER
);

CREATE TABLE admin_groups_to_users (
    id          INTEGER PRIMARY KEY AUTOINCREMENT,
    id_users    INTEGER,
    id_groups   INTEGER
);

CREATE TABLE assignments (
    id                  INTEGER PRIMARY KEY AUTOINCREMENT,
    id_users            INTEGER,
    name                TEXT,
    type                TEXT,
    time                TEXT,
    delay_time          TEXT,
    comments            TEXT,
    state               TEXT,
    assignments_arrange INTEGER
);

CREATE TABLE assignments_to_users (
    id                  INTEGER PRIMARY KEY AUTOINCREMENT,
    id_users            INTEGER,
    id_assignments      INTEGER,
    id_groups           INTEGER,
    assignment_status   TEXT,
    assignments_arrange INTEGER,
    end_time            TEXT,
    end_name            TEXT,
    end_type            TEXT
);

CREATE TABLE resources_to_assignments (
    id                  INTEGER PRIMARY KEY AUTOINCREMENT,
    id_assignments      INTEGER,
    id_resources        INTEGER,
    id_custom_resources INTEGER,
    id_resources_info   INTEGER,
    lesson_name         TEXT,
    answers_count       INTEGER,
    resources_arrange   INTEGER
);

CREATE TABLE journal (
    id                      INTEGER PRIMARY KEY AUTOINCREMENT,
    id_assignments_to_users INTEGER,
    id_resources            INTEGER,
    id_custom_resources     INTEGER,
    end_swf_name            TEXT,
    array                   TEXT
);

CREATE TABLE variants (
    id                INTEGER PRIMARY KEY AUTOINCREMENT,
    id_users_teacher  INTEGER,
    id_users_student  INTEGER,
    id_groups         INTEGER,
    variant           INTEGER
);

CREATE TABLE resources (
    id        INTEGER PRIMARY KEY AUTOINCREMENT,
    filename  TEXT,
    hash      TEXT,
    data      BLOB
);

CREATE TABLE resources_info (
    id              INTEGER PRIMARY KEY AUTOINCREMENT,
    id_resources    INTEGER,
    grade           TEXT,
    subject         TEXT,
    chapter         TEXT,
    theme           TEXT,
    lesson          TEXT,
    filename        TEXT,
    answers_count   INTEGER,
    active          TEXT,
    theme_arrange   INTEGER,
    lesson_arrange  INTEGER
);

CREATE TABLE thumbs (
    id_resources  INTEGER,
    thumb         BLOB
);

CREATE TABLE keywords (
    id         INTEGER PRIMARY KEY AUTOINCREMENT,
    keyword    TEXT,
    filenames  TEXT
);

CREATE TABLE keywords_to_resources (
    id            INTEGER PRIMARY KEY AUTOINCREMENT,
    id_resources  INTEGER,
    id_keywords   INTEGER
);

CREATE TABLE custom_resources (
    id                       INTEGER PRIMARY KEY AUTOINCREMENT,
    id_users                 INTEGER,
    custom_resource_grade    TEXT,
    custom_resource_subject  TEXT,
    custom_resource_theme    TEXT,
    custom_resource_lesson   TEXT,
    published                TEXT,
    answers_count            INTEGER
);

CREATE TABLE subjects (
    id            INTEGER PRIMARY KEY AUTOINCREMENT,
    subject_name  TEXT
);

CREATE TABLE icons (
    icon_path  TEXT,
    icon_size  INTEGER,
    icon_data  BLOB
);

CREATE TABLE products (
    id       INTEGER PRIMARY KEY AUTOINCREMENT,
    product  TEXT,
    status   BLOB,
    sys      BLOB
);

CREATE TABLE system (
    id                INTEGER PRIMARY KEY AUTOINCREMENT,
    writeable         TEXT,
    tree_update_date  INTEGER,
    server_type       TEXT
);

INSERT INTO system (id, writeable, tree_update_date, server_type) VALUES (1, '', 0, '');
INSERT INTO users (login, pass, name, surname, patronymic, type)
VALUES ('admin', 'admin', '', '', '', 'admin');
INSERT INTO groups (group_name, group_type) VALUES ('Учителя', 0);
INSERT INTO icons (icon_path, icon_data) VALUES
  ('default',      X'89504E470D0A1A0A0000000D49484452000000010000000108060000001F15C4890000000B49444154789C6360000200000500017A5EAB3F0000000049454E44AE426082'),
  ('nothingthumb', X'FFD8FFE000104A46494600010200000100010000FFDB004300080606070605080707070909080A0C140D0C0B0B0C1912130F141D1A1F1E1D1A1C1C20242E2720222C231C1C2837292C30313434341F27393D38323C2E333432FFC0000B080001000101011100FFC4001F0000010501010101010100000000000000000102030405060708090A0BFFC400B5100002010303020403050504040000017D01020300041105122131410613516107227114328191A1082342B1C11552D1F02433627282090A161718191A25262728292A3435363738393A434445464748494A535455565758595A636465666768696A737475767778797A838485868788898A92939495969798999AA2A3A4A5A6A7A8A9AAB2B3B4B5B6B7B8B9BAC2C3C4C5C6C7C8C9CAD2D3D4D5D6D7D8D9DAE1E2E3E4E5E6E7E8E9EAF1F2F3F4F5F6F7F8F9FAFFDA0008010100003F00F7FAFFD9'),
  ('nothingswf',   X'4657530A11000000000018010040000000');
UPDATE icons SET icon_size = length(icon_data);
