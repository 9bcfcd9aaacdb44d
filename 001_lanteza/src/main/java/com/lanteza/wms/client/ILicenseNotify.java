/*
 * Callback told when a license counter grants, refuses or releases a license. It receives the
 * holder, the time, the remaining count and, for refusals, an error code.
 */
package com.lanteza.wms.client;

import java.util.Date;

public interface ILicenseNotify
{
	public void onAcceptLicense(LicenseCounter counter, LicenseHolder licenseHolder, Date now, long remainingCount);
	public void onRejectLicense(LicenseCounter counter, LicenseHolder licenseHolder, int errorCode, Date now, long remainingCount);
	public void onDisconnect(LicenseCounter counter, LicenseHolder licenseHolder, boolean success, Date now, long remainingCount);
}
