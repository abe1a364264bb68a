-- Tables that an account's database (kk<user>) holds before the first log-in.
-- bestbefore and prodgroup are created by the program itself.
CREATE TABLE main (
  idx int(11) NOT NULL auto_increment,
  name text NOT NULL,
  bestand int(11) default '0',
  thres int(11) default '0',
  cat1 int(11) default '-1',
  cat2 int(11) default '-1',
  used int(11) default '0',
  image int(11) default '0',
  notinlist int(11) default '0',
  monthflags int(11) default '4095',
  justbought int(11) default '0',
  sortnum int(11) default '0',
  bbavg int(11) default '0',
  prodgroup int(11) default '-1',
  mEuro int(11) default '0',
  PRIMARY KEY (idx)
);

CREATE TABLE misc (
  idx int(11) NOT NULL auto_increment,
  listnotes text,
  cat1hidden int(11) default '0',
  uiflags int(11) default '0',
  warn1 int(11) default '5',
  warn2 int(11) default '0',
  warnflags int(11) default '7',
  lastlogin int(11) default '0',
  PRIMARY KEY (idx)
);

CREATE TABLE ean (
  idx int(11) NOT NULL auto_increment,
  ean varchar(20) NOT NULL,
  kkidx int(11) default NULL,
  PRIMARY KEY (idx)
);
