/*
 * An entity entry of a scheme, with app number, app id, and on-sale and black marks that default
 * to false.
 */
package kd.bos.license.pojo.gray;

public class GrayFeatScheObj {

	private String entityNum;
	private String appNum;
	private String appId;
	private boolean onSale;
	private boolean black;

	public String getEntityNum() {
		return entityNum;
	}

	public String getAppNum() {
		return appNum;
	}

	public String getAppId() {
		return appId;
	}

	public boolean getOnSale() {
		return onSale;
	}

	public boolean getBlack() {
		return black;
	}

}
