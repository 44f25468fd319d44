-- The webmail module's tables (PostgreSQL). One row per user in usrdata, foldersettings and
-- layout, inserted at the user's first login; signatures get their object_id from serial_id.

CREATE SEQUENCE serial_id;

CREATE TABLE usrdata (
	username            varchar PRIMARY KEY,
	replyto             varchar,
	vcard               varchar,
	quotation           varchar,
	savecopy            varchar,
	htmlview            varchar,
	"delete"            varchar,
	maxrows             varchar,
	defaultmail         varchar,
	mailheader          varchar,
	disposition         varchar,
	preview             varchar,
	htmlcompose         varchar,
	compose_type        varchar,
	color_quotation     varchar,
	graphical_emoticons varchar,
	line_wrap           integer,
	forward             varchar,
	signature           varchar,
	signature_pos       varchar
);

CREATE TABLE foldersettings (
	username varchar PRIMARY KEY,
	sent     varchar,
	trash    varchar,
	drafts   varchar,
	spam     varchar
);

CREATE TABLE layout (
	username varchar PRIMARY KEY,
	fstyle   varchar,
	fweigth  varchar,
	fcolor   varchar
);

-- column order matters: rows are inserted without a column list
CREATE TABLE signature (
	username    varchar NOT NULL,
	description varchar,
	stext       text,
	object_id   integer PRIMARY KEY
);
