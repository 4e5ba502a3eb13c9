create table if not exists TAB_ANALYSIS (ID varchar(36) primary key, USERNAME varchar(255), CHARNAME varchar(255),
	CHECKDATE varchar(19), USERDEPARTMENT varchar(255), CHARFATHERNAME varchar(255));
