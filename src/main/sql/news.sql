-- Table of the news items for database persistence (config key table=news).
-- Id: milliseconds and six random digits (19 characters).
-- Moment: milliseconds since 1970, as text. Msg: null when the body is empty.
create table news (
  Id varchar(19) not null primary key,
  Moment varchar(20) not null,
  Subject varchar(255) not null,
  Msg text
);
