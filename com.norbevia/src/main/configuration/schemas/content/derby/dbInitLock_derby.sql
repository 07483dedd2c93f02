-- dbInitLock: system properties and the table the content managers lock the database with
-- Content store creation for Derby, part dbInitLock (run by CMDbStoreFactory: statements are separated
-- by blank lines, lines with two dashes are left out and the closing semicolon is dropped).

CREATE TABLE CMSYSPROPS (
 PROPNAME VARCHAR(255) NOT NULL,
 CI_PROPNAME VARCHAR(255) NOT NULL,
 PROPVALUE VARCHAR(4000),
 PRIMARY KEY (PROPNAME)
);

CREATE UNIQUE INDEX CMSYSPROPS_IX0 ON CMSYSPROPS (CI_PROPNAME);

CREATE TABLE CMCAPACITY (
 CMPATH VARCHAR(512),
 CAPACITY DOUBLE,
 USAGE SMALLINT NOT NULL
);

INSERT INTO CMCAPACITY (CMPATH, CAPACITY, USAGE) VALUES ('', 0, 4);
