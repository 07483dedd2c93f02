-- dbInitMeta: the class, property and locale tables (filled from cmMetadata.xml and the configuration)
-- Content store creation for Derby, part dbInitMeta (run by CMDbStoreFactory: statements are separated
-- by blank lines, lines with two dashes are left out and the closing semicolon is dropped).

CREATE TABLE CMCLASSES (
 CLASSID INTEGER NOT NULL,
 NAME VARCHAR(255) NOT NULL,
 USAGE INTEGER NOT NULL,
 DEF BLOB,
 PRIMARY KEY (CLASSID)
);

CREATE TABLE CMPROPERTIES (
 PROPID INTEGER NOT NULL,
 NAME VARCHAR(255) NOT NULL,
 DEF BLOB,
 PRIMARY KEY (PROPID)
);

CREATE TABLE CMLOCALES (
 LOCALEID SMALLINT NOT NULL,
 MAPDLOCALEID SMALLINT,
 LOCALE VARCHAR(64) NOT NULL,
 PRIMARY KEY (LOCALEID)
);
