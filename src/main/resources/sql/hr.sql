-- The HR database's tables that the app's SQL reads and writes, with only the columns it uses.
create table t_hrpi_person (
    fid bigint primary key,
    fsourcevid bigint default 0,
    fboid bigint default 0,
    fiscurrentversion varchar(255) default ' ',
    fdatastatus varchar(255) default ' '
);

create table t_hrpi_employee (
    fid bigint primary key,
    fpersonid bigint default 0
);

create table t_hrpi_empposorgrel (
    fid bigint primary key,
    fsourcevid bigint default 0,
    fpersonid bigint default 0,
    fboid bigint default 0,
    fiscurrentversion varchar(255) default ' ',
    fdatastatus varchar(255) default ' ',
    fbusinessstatus varchar(255) default ' ',
    fisprimary varchar(255) default ' '
);

create table t_hrpi_percre (
    fid bigint primary key,
    fsourcevid bigint default 0,
    fpersonid bigint default 0,
    fiscurrentversion varchar(255) default ' ',
    fdatastatus varchar(255) default ' ',
    fismajor varchar(255) default ' '
);

create table t_hrpi_pereduexp (
    fid bigint primary key,
    fsourcevid bigint default 0,
    fpersonid bigint default 0,
    fiscurrentversion varchar(255) default ' ',
    fdatastatus varchar(255) default ' ',
    fishighestdegree varchar(255) default ' '
);

create table t_hrpi_pertsprop (
    fid bigint primary key,
    fsourcevid bigint default 0,
    fpersonid bigint default 0,
    fiscurrentversion varchar(255) default ' ',
    fdatastatus varchar(255) default ' '
);

create table t_hrpi_pernontsprop (
    fid bigint primary key,
    fsourcevid bigint default 0,
    fpersonid bigint default 0,
    fiscurrentversion varchar(255) default ' ',
    fdatastatus varchar(255) default ' '
);

create table t_hrpi_perbankcard (
    fid bigint primary key,
    fboid bigint default 0,
    fsourcevid bigint default 0,
    fpersonid bigint default 0,
    fbankdepositid bigint default 0,
    fbankcardnum varchar(255) default ' ',
    fiscurrentversion varchar(255) default ' ',
    femployeeid bigint default 0,
    fnumber varchar(255) default ' ',
    fdatastatus varchar(255) default ' ',
    fhisversion varchar(255) default ' ',
    fmasterid bigint default 0,
    fname varchar(255) default ' ',
    fcreatorid bigint default 0,
    fcreatetime datetime,
    fmodifierid bigint default 0,
    fmodifytime datetime,
    fusername varchar(255) default ' ',
    fdescription varchar(255) default ' ',
    fenable varchar(255) default ' ',
    fstatus varchar(255) default ' ',
    fdisablerid bigint default 0,
    findex int default 0,
    fissyspreset varchar(255) default ' ',
    faccountrelationid bigint default 0,
    fisdelete varchar(255) default ' ',
    fchangedescription varchar(255) default ' ',
    fismodify varchar(255) default ' '
);
