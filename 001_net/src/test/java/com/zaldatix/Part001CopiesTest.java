package com.zaldatix;

/** R2-R5 through part 001's ZaldatixStatic, Util and ZaldatixJApplet (over part 003's ZaldatixURL): part 003's tests. */
class Part001CopiesTest extends CopiesTest
{
}
