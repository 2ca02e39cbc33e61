/*
 * Maps each carrier deployment constant to two endpoints: a license servlet URL and the URL of a
 * cityid.cdl file to download. getServerUrl gives each constant its own entry, with production and
 * preprod variants, while getDownloadUrl groups constants by carrier family and has a fallback for
 * the rest. Both methods only read the constant and keep no state.
 */
package com.talmelix.cityid;

public enum CarrierServer {
	VZW, VZW_PREPROD, 
	USC, USCC, USC_PREPROD,
	ALT, ALT_PREPROD,
	ATT, ATT_PREPROD, 
	TMOBILE, TMOBILE_PREPROD,
	CLR, CLR_PREPROD,
	VANILLA, VANILLAHTTP, TEST;


	/**
	 * Returns the license servlet URL for this constant. Every constant has a case, so the
	 * "Invalid URL" default is reached only if a constant is added without a matching case.
	 */
	public String getServerUrl() {
		String url;
		switch (this) {
		case VZW:
			url = "https://carrier-a.license.example:443/CityIdLicenseServer/CityIDServlet";
			break;
		case VZW_PREPROD:
			url = "https://carrier-a-preprod.license.example:443/CityIdLicenseServer/CityIDServlet";
			break;
		case USC:
			url = "https://carrier-b.license.example:443/CityIdLicenseServer/CityIDServlet";
			break;
		// USCC resolves to exactly the same URL as USC, so either name works for license calls.
		case USCC:
			url = "https://carrier-b.license.example:443/CityIdLicenseServer/CityIDServlet";
			break;
		case USC_PREPROD:
			url = "https://carrier-b-preprod.license.example:443/CityIdLicenseServer/CityIDServlet";
			break;
		case ALT:
			url = "https://carrier-c.license.example:8443/CityIdLicenseServer/CityIDServlet";
			break;
		case ALT_PREPROD:
			url = "https://carrier-c-preprod.license.example:8443/CityIdLicenseServer/CityIDServlet";
			break;
		case ATT:
			url = "https://carrier-d.license.example:443/CityIdLicenseServer/CityIDServlet";
			break;
		case ATT_PREPROD:
			url = "https://carrier-d-preprod.license.example:443/CityIdLicenseServer/CityIDServlet";
			break;
		case TMOBILE:
			url = "https://carrier-e.license.example:443/CityIdLicenseServer/CityIDServlet";
			break;
		case TMOBILE_PREPROD:
			url = "https://carrier-e-preprod.license.example:443/CityIdLicenseServer/CityIDServlet";
			break;
		case CLR:
			url = "https://carrier-a-preprod.license.example:443/CityIdLicenseServer/CityIDServlet";
			break;
		case CLR_PREPROD:
			url = "https://carrier-a-preprod.license.example:443/CityIdLicenseServer/CityIDServlet";
			break;
		case VANILLA:
			url = "https://vanilla.license.example:443/CityIdLicenseServer/CityIDServlet";
			break;
		// VANILLAHTTP and TEST use plain HTTP on port 8080. The other constants use HTTPS on 443,
		// or on 8443 for ALT and ALT_PREPROD.
		case VANILLAHTTP:
			url = "http://vanilla.license.example:8080/CityIdLicenseServer/CityIDServlet";
			break;
		case TEST:
			url = "http://192.168.10.120:8080/CityIdLicenseServer/CityIDServlet";
		    break;
		default:
			url = "Invalid URL";
		}
		return url;
	}
	/**
	 * Returns the download URL. A production constant and its preprod variant always share one
	 * file. VANILLA, VANILLAHTTP and TEST have no case of their own and fall to the default, which
	 * is the same carrier-a file used by VZW and CLR; for example, TEST yields the carrier-a path.
	 */
	public String getDownloadUrl() {
		String url;
        switch (this) {
            case VZW:
			case VZW_PREPROD:
			case CLR:
			case CLR_PREPROD:
				url = "http://download.example/cdldb/carrier-a/cityid.cdl";
				break;
			case USC:
			case USCC:
			case USC_PREPROD:
				url = "http://download.example/cdldb/carrier-b/cityid.cdl";
				break;
			case ALT:
			case ALT_PREPROD:
				url = "http://download.example/cdldb/carrier-c/cityid.cdl";
				break;
			case ATT:
			case ATT_PREPROD:
				url = "http://download.example/cdldb/carrier-d/cityid.cdl";
				break;

			case TMOBILE:
			case TMOBILE_PREPROD:
				url = "http://download.example/cdldb/carrier-e/cityid.cdl";
				break;
			default:
				url = "http://download.example/cdldb/carrier-a/cityid.cdl";
				break;
        }
		return url;
	}
}
