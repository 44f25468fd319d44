-- Stands in for the groupware server's table usr_general_rights (its users' module rights, 'y' = granted).
CREATE TABLE usr_general_rights (
	login   varchar PRIMARY KEY,
	addr_r  char(1),
	cont_r  char(1),
	bookm_r char(1),
	data_r  char(1),
	task_r  char(1),
	doc_r   char(1),
	proj_r  char(1),
	knowl_r char(1),
	forum_n char(1),
	pin_r   char(1),
	webmail char(1)
);

INSERT INTO usr_general_rights VALUES
	('alice', 'y', 'y', 'y', 'y', 'y', 'y', 'y', 'y', 'y', 'y', 'y'),
	('bob',   'y', 'y', 'n', 'y', 'y', 'y', 'n', 'n', 'n', 'n', 'y'),
	('carol', 'y', 'y', 'y', 'y', 'y', 'y', 'y', 'y', 'y', 'y', 'n');
