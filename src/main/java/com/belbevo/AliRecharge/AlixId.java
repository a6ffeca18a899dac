/*
 * Defines three fixed integer identifiers with distinct values zero to two.
 */
package com.belbevo.AliRecharge;

public final class AlixId {

	public final static int RQF_PAY = 1;

	public final static int RQF_INSTALL_CHECK = 2;

	public final static int BASE_ID = 0;

}
