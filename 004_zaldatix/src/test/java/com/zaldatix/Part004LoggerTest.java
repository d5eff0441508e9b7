package com.zaldatix;

/** The log through part 002's Logger over part 004's Util: part 002's test of the level, the local log and the upload. */
class Part004LoggerTest extends LoggerTest
{
}
