/*
 * Key names under which the token user and the LDAP user per-thread slots are registered and read.
 */
package com.peldeza.cl.extensions.auth;

public class AuthConstants {
    final static String CM_AUTH_USER_INFO_THREADLOCAL = "CM_AUTH_USER_INFO_THREADLOCAL";
    final static String CM_LDAP_USER_INFO_THREADLOCAL = "CM_LDAP_USER_INFO_THREADLOCAL";
}
