package com.zaldatix;

/** The log through part 003's Logger over part 001's Util: part 002's test of the level, the local log and the upload. */
class Part001LoggerTest extends LoggerTest
{
}
