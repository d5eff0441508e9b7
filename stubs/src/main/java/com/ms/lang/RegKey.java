/*
 * Stand-in for the MS JVM's com.ms.lang.RegKey, a key of the Windows
 * registry. ZaldatixMSUtils names it as a type and reaches its members
 * by reflection.
 */
package com.ms.lang;

public class RegKey
{
}
