package com.zaldatix;

/** The message box through part 003's MsgBox: part 002's test, each answer comes back. */
class Part003MsgBoxTest extends MsgBoxTest
{
}
