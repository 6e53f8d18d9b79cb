/*
 * Expiry notice on a gray feature: its type, end date, title and message, all set once in the
 * constructor.
 */
package kd.bos.license.api.bean;

import java.util.Date;

public class LicenseGrayNotice {

	/**
	 * In the tests an ended window gives EXPIRED, one ending within 30 days gives UNEXPIRED, and
	 * no window gives NO_NOTICE.
	 */
	public enum NoticeType {
		NO_NOTICE, EXPIRED, UNEXPIRED
	}

	private final NoticeType noticeType;
	private final Date endDate;
	private final String msg;
	private final String title;

	public LicenseGrayNotice(NoticeType noticeType, Date endDate, String msg, String title) {
		this.noticeType = noticeType;
		this.endDate = endDate;
		this.msg = msg;
		this.title = title;
	}

	public NoticeType getNoticeType() {
		return noticeType;
	}

	public Date getEndDate() {
		return endDate;
	}

	public String getMsg() {
		return msg;
	}

	public String getTitle() {
		return title;
	}

}
