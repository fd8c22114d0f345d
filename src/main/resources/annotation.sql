create table annotation (
	id int not null primary key,
	document_id int not null,
	annotation_type varchar(255) not null,
	start int not null,
	`end` int not null,
	features text
)
