-- needs a; comment lines are dropped;
INSERT INTO a VALUES (1);
