-- Catalogue database shipped as assets/ituner.sqlite.zip (one top-level entry ituner.sqlite), made for
-- this project. Rebuild the asset after editing this file:
--   rm -f /tmp/ituner.sqlite && sqlite3 /tmp/ituner.sqlite < src/main/sql/ituner.sql &&
--   (cd /tmp && rm -f ituner.sqlite.zip && zip -X -q ituner.sqlite.zip ituner.sqlite) &&
--   cp /tmp/ituner.sqlite.zip src/main/assets/
-- DatabaseHelper accepts the file only with settings 'setting_key.database_version' = '1.10.8' (1010008).

PRAGMA user_version = 1010008;

CREATE TABLE settings (key TEXT PRIMARY KEY, value TEXT);
CREATE TABLE country (id INTEGER PRIMARY KEY, code TEXT, name TEXT, enabled INTEGER, use_states INTEGER);
CREATE TABLE state (id INTEGER PRIMARY KEY, name TEXT, country INTEGER);
-- state 0: the city's country has no states
CREATE TABLE city (id INTEGER PRIMARY KEY, name TEXT, country INTEGER, state INTEGER, latitude REAL, longitude REAL);
CREATE TABLE genre (id INTEGER PRIMARY KEY, name TEXT);
CREATE TABLE radio (id INTEGER PRIMARY KEY, name TEXT, ord INTEGER, country INTEGER, image_url TEXT, search_terms TEXT,
    has_metadata INTEGER, hidden INTEGER);
-- url: Base64 of the URL bytes XOR the app's stream key (read by StreamObject.deObfuscate)
CREATE TABLE stream (id INTEGER PRIMARY KEY, radio INTEGER, url TEXT, quality INTEGER, rank INTEGER);
-- city 0: a national radio
CREATE TABLE radios_cities (radio INTEGER, city INTEGER, frequency TEXT, UNIQUE (radio, city));
CREATE TABLE radios_genres (radio INTEGER, genre INTEGER, UNIQUE (radio, genre));
CREATE TABLE radio_list (id INTEGER PRIMARY KEY, name TEXT, rank INTEGER);
CREATE TABLE radio_list_detail (radio_list INTEGER, radio INTEGER, rank INTEGER, UNIQUE (radio_list, radio));
CREATE TABLE user_selected_entities (id INTEGER, subtype INTEGER, type INTEGER, UNIQUE (id, subtype, type));
CREATE TABLE tops (id INTEGER PRIMARY KEY, name TEXT, artist TEXT, stream_url TEXT, image_url TEXT, itunes_url TEXT,
    country_code TEXT);
CREATE TABLE podcasts (id INTEGER PRIMARY KEY, name TEXT, artist TEXT, image_url TEXT, country_code TEXT, stream_url TEXT);
CREATE TABLE records (id INTEGER PRIMARY KEY AUTOINCREMENT, record_date TEXT, top_id INTEGER, file_name TEXT, name TEXT,
    image_url TEXT);
CREATE TABLE operations (object_id INTEGER, operation_type INTEGER, object_type INTEGER, timestamp INTEGER);
CREATE TABLE app_playback_events (id INTEGER PRIMARY KEY AUTOINCREMENT, radio INTEGER, stream INTEGER, stream_url TEXT,
    metadata INTEGER, success INTEGER, play_date TEXT, start_date TEXT, end_date TEXT, error_domain TEXT,
    error_code INTEGER, error_description TEXT);
CREATE TABLE app_usage_events (id INTEGER PRIMARY KEY AUTOINCREMENT, session_id TEXT, startup INTEGER, date TEXT);
CREATE TABLE app_song_events (id INTEGER PRIMARY KEY AUTOINCREMENT, radio INTEGER, song INTEGER, metadata TEXT,
    was_zapping INTEGER, start_date TEXT, end_date TEXT);
CREATE TABLE app_search_events (id INTEGER PRIMARY KEY AUTOINCREMENT, search_term TEXT, origin_of_search TEXT,
    country_code TEXT, date TEXT);

-- Full-text index of the radios (rowid = radio.id); the triggers keep it in step with radio and its links,
-- also when the catalogue sync rewrites them.
CREATE VIRTUAL TABLE v_radio USING fts4(name, search_terms, city, genre, country);
CREATE TRIGGER radio_ai AFTER INSERT ON radio BEGIN
    INSERT OR REPLACE INTO v_radio (rowid, name, search_terms, city, genre, country) VALUES (new.id, new.name,
        new.search_terms,
        (SELECT group_concat(c.name, ' ') FROM radios_cities rc JOIN city c ON c.id = rc.city WHERE rc.radio = new.id),
        (SELECT group_concat(g.name, ' ') FROM radios_genres rg JOIN genre g ON g.id = rg.genre WHERE rg.radio = new.id),
        (SELECT name FROM country WHERE id = new.country));
END;
CREATE TRIGGER radio_au AFTER UPDATE OF name, search_terms, country ON radio BEGIN
    UPDATE v_radio SET name = new.name, search_terms = new.search_terms,
        country = (SELECT name FROM country WHERE id = new.country) WHERE rowid = new.id;
END;
CREATE TRIGGER radio_ad AFTER DELETE ON radio BEGIN
    DELETE FROM v_radio WHERE rowid = old.id;
END;
CREATE TRIGGER radios_cities_ai AFTER INSERT ON radios_cities BEGIN
    UPDATE v_radio SET city = (SELECT group_concat(c.name, ' ') FROM radios_cities rc JOIN city c ON c.id = rc.city
        WHERE rc.radio = new.radio) WHERE rowid = new.radio;
END;
CREATE TRIGGER radios_genres_ai AFTER INSERT ON radios_genres BEGIN
    UPDATE v_radio SET genre = (SELECT group_concat(g.name, ' ') FROM radios_genres rg JOIN genre g ON g.id = rg.genre
        WHERE rg.radio = new.radio) WHERE rowid = new.radio;
END;

INSERT INTO settings VALUES ('setting_key.database_version', '1.10.8');
INSERT INTO settings VALUES ('setting_key.server_timestamp', '1000');

INSERT INTO country VALUES (1, 'us', 'United States', 1, 1), (2, 'gb', 'United Kingdom', 1, 0), (3, 'es', 'Spain', 1, 0),
    (4, 'pt', 'Portugal', 1, 0), (5, 'mx', 'Mexico', 1, 0);
INSERT INTO state VALUES (1, 'California', 1), (2, 'New York', 1), (3, 'Texas', 1);
INSERT INTO city VALUES (1, 'Los Angeles', 1, 1, 34.0522, -118.2437), (2, 'San Francisco', 1, 1, 37.7749, -122.4194),
    (3, 'New York', 1, 2, 40.7128, -74.0060), (4, 'Austin', 1, 3, 30.2672, -97.7431),
    (5, 'London', 2, 0, 51.5074, -0.1278), (6, 'Manchester', 2, 0, 53.4808, -2.2426),
    (7, 'Madrid', 3, 0, 40.4168, -3.7038), (8, 'Barcelona', 3, 0, 41.3874, 2.1686),
    (9, 'Lisbon', 4, 0, 38.7223, -9.1393), (10, 'Porto', 4, 0, 41.1579, -8.6291),
    (11, 'Mexico City', 5, 0, 19.4326, -99.1332), (12, 'Guadalajara', 5, 0, 20.6597, -103.3496);
INSERT INTO genre VALUES (1, 'Rock'), (2, 'Pop'), (3, 'Jazz'), (4, 'News'), (5, 'Classical'), (6, 'Country'), (7, 'World');

-- radios: id, name, ord (lower = more popular), country, artwork on the local server, search terms, metadata, hidden
INSERT INTO radio VALUES
    (101, 'KLA Rock 98.7', 1, 1, 'http://127.0.0.1:47810/images/radio_101.png', 'rock classic hits los angeles', 1, 0),
    (102, 'Bay Jazz FM', 5, 1, 'http://127.0.0.1:47810/images/radio_102.png', 'jazz smooth san francisco', 1, 0),
    (103, 'Empire News Radio', 2, 1, 'http://127.0.0.1:47810/images/radio_103.png', 'news talk new york', 0, 0),
    (104, 'Austin Country 95', 8, 1, 'http://127.0.0.1:47810/images/radio_104.png', 'country austin texas', 1, 0),
    (105, 'Night Rock Test', 9, 1, 'http://127.0.0.1:47810/images/radio_105.png', 'rock test', 0, 1),
    (201, 'London Pop Hits', 3, 2, 'http://127.0.0.1:47810/images/radio_201.png', 'pop hits chart london', 1, 0),
    (202, 'Manchester Indie Rock', 6, 2, 'http://127.0.0.1:47810/images/radio_202.png', 'indie rock manchester', 1, 0),
    (203, 'Albion Classical', 7, 2, 'http://127.0.0.1:47810/images/radio_203.png', 'classical orchestra opera', 0, 0),
    (301, 'Onda Pop Madrid', 4, 3, 'http://127.0.0.1:47810/images/radio_301.png', 'pop éxitos música madrid', 1, 0),
    (302, 'Barcelona Jazz Club', 10, 3, 'http://127.0.0.1:47810/images/radio_302.png', 'jazz barcelona', 0, 0),
    (401, 'Rádio Fado Lisboa', 11, 4, 'http://127.0.0.1:47810/images/radio_401.png', 'fado lisboa world', 0, 0),
    (402, 'Porto Rock FM', 12, 4, 'http://127.0.0.1:47810/images/radio_402.png', 'rock porto', 1, 0),
    (501, 'Noticias del Valle', 13, 5, 'http://127.0.0.1:47810/images/radio_501.png', 'noticias news mexico', 0, 0),
    (502, 'Guadalajara Pop', 14, 5, 'http://127.0.0.1:47810/images/radio_502.png', 'pop guadalajara', 1, 0);
INSERT INTO radios_cities VALUES (101, 1, '98.7'), (102, 2, '101.3'), (103, 3, '880 AM'), (104, 4, '95.1'),
    (105, 1, '90.1'), (201, 5, '97.3'), (202, 6, '104.2'), (203, 0, ''), (301, 7, '99.5'), (302, 8, '88.3'),
    (401, 9, '102.4'), (402, 10, '91.0'), (501, 11, '1220 AM'), (502, 12, '93.9');
INSERT INTO radios_genres VALUES (101, 1), (102, 3), (103, 4), (104, 6), (105, 1), (201, 2), (202, 1), (203, 5),
    (301, 2), (302, 3), (401, 7), (402, 1), (501, 4), (502, 2);
-- streams point at the local server's /stream/<stream id>; 1011: http://127.0.0.1:47810/stream/1011, and so on
INSERT INTO stream VALUES
    (1011, 101, 'PnpTVBJ8BmwWFTE4fxN9JzsIKAsmFBBxKW85PD4sYgE3AA==', 128, 1),
    (1012, 101, 'PnpTVBJ8BmwWFTE4fxN9JzsIKAsmFBBxKW85PD4sYgE3Aw==', 64, 2),
    (1021, 102, 'ZVBTW2oFcRYTKyViDmA7MwUoBywWDC4tai07MW1/AzUAEQ==', 128, 1),
    (1031, 103, 'TVJeIRFwCREvPX0RfyQtDycFIh4MMHBsKi00YDwcNQMSYA==', 64, 1),
    (1041, 104, 'QVEqVGoGACM3awBuNTwfIwQuHgo+YD8iJCxrP1EkDR5qMw==', 128, 1),
    (1051, 105, 'TCtRIRIBPDVvGHEqIwA9DiEcBDZgIX8iK306XGcSHm82MA==', 64, 1),
    (2011, 201, 'k9r5yreWs620zqPJiJqemarOiMTKyr7M9oLWxfXTtIiUlQ==', 128, 1),
    (2021, 202, 'xfrN/oCwsLTIudSVh4OFosOIyMDIopPyh8LC+pKqiZaVqw==', 128, 1),
    (2031, 203, '58z7y6Sxq8q9zIqYnJq8yYfKzsCija+BxdT/n+mVlZaozw==', 128, 1),
    (3011, 301, 'CWw4FFZLO0t1cEpEb0k6cHZTUXdTLE0dAQs6Nhc6a0Rybw==', 128, 1),
    (3021, 302, 'czsTH104VnV2UFlyVCdsfl5Re1kuUUIFDi4xGHt0RHBvbw==', 64, 1),
    (4011, 401, 'qa2ij9OM2sLw8eWQ9e3M4p3uz9nM78203aeHibHnnMjK5Q==', 64, 1),
    (4021, 402, 'sqGImprZ3/D3/43o8NH+lePP1cbt0evZopOOvqaEz8jlkQ==', 128, 1),
    (5011, 501, '0cv77Z637qWikKnyiLKrnPq3kqmRt6rC5L/f7PCQpv2hjw==', 64, 1),
    (5021, 502, '1Pjq16HtuKKWs++Vr7aA8rqSpZu1tp3gusvr/9G/+6OPiQ==', 128, 1);
INSERT INTO radio_list VALUES (1, 'Editor''s picks', 1), (2, 'Talk and news', 2);
INSERT INTO radio_list_detail VALUES (1, 101, 1), (1, 201, 2), (1, 301, 3), (2, 103, 1), (2, 501, 2);
