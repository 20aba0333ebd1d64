-- Stand-in for an exam disc database (not a real disc): "ЕГЭ Математика 2026", three lessons of grades 10 and 11 with
-- placeholder bytes, in the tables and columns FirstPage and DbManager read from a disc.
-- Built into ege_math_2026.db by build.sh; its products status is no licence, so the disc
-- installed from it stays not activated.
CREATE TABLE resources (
    id        INTEGER PRIMARY KEY AUTOINCREMENT,
    filename  TEXT,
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
    theme_arrange   INTEGER,
    lesson_arrange  INTEGER
);

CREATE TABLE thumbs (
    id_resources  INTEGER,
    thumb         BLOB
);

-- one row per file: its keywords, comma-separated
CREATE TABLE keywords (
    id         INTEGER PRIMARY KEY AUTOINCREMENT,
    keyword    TEXT,
    filenames  TEXT
);

CREATE TABLE products (
    id       INTEGER PRIMARY KEY AUTOINCREMENT,
    product  TEXT,
    status   BLOB
);

-- placeholder lessons: an empty but valid SWF header with the lesson number as last byte
INSERT INTO resources (id, filename, data) VALUES
  (1, 'ege_math_2026_algebra.swf',  X'4657530A1100000000001801004000000001'),
  (2, 'ege_math_2026_geometry.swf', X'4657530A1100000000001801004000000002'),
  (3, 'ege_math_common_tasks.swf',  X'4657530A1100000000001801004000000003');

INSERT INTO resources_info (id_resources, grade, subject, chapter, theme, lesson, filename, answers_count, theme_arrange, lesson_arrange) VALUES
  (1, '11', 'Математика', 'ЕГЭ Математика 2026', 'Алгебра',   'Уравнения 2026',      'ege_math_2026_algebra.swf',  5, 1, 1),
  (2, '10', 'Математика', 'ЕГЭ Математика 2026', 'Геометрия', 'Планиметрия 2026',    'ege_math_2026_geometry.swf', 4, 2, 1),
  (3, '11', 'Математика', 'ЕГЭ Математика 2026', 'Алгебра',   'Общие задания',       'ege_math_common_tasks.swf',  3, 1, 2);

-- placeholder thumbnails: JPEG start and end markers only
INSERT INTO thumbs (id_resources, thumb) VALUES (1, X'FFD8FFD901'), (2, X'FFD8FFD902'), (3, X'FFD8FFD903');

INSERT INTO keywords (keyword, filenames) VALUES
  ('уравнения, функции', 'ege_math_2026_algebra.swf'),
  ('треугольники', 'ege_math_2026_geometry.swf');

-- no licence: a status that is not an encrypted "installed" (10 bytes, that would be 9)
INSERT INTO products (product, status) VALUES ('ЕГЭ Математика 2026', CAST('no licence' AS BLOB));
