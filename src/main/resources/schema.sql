create table if not exists eb_approvebill(id bigint primary key, billno varchar(64), billstatus varchar(1));
create table if not exists eb_approvebillentry(id bigint primary key, approvebill bigint, reportprocess bigint);
create table if not exists eb_reportprocess(id bigint primary key, entity bigint, status varchar(1), approvebill bigint default 0, submitter bigint default 0, submittime timestamp);
create table if not exists eb_approvedesc(id bigint primary key, reportprocess bigint, description varchar(255));
create table if not exists eb_approvebillreadrecord(id bigint primary key, approvebill bigint, userid bigint);
create table if not exists eb_approvebillrejectstatus(id bigint primary key, approvebill bigint, status varchar(1), reportprocess bigint, modifier bigint, modifytime timestamp);
