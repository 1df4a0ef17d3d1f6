// Stand-in for the platform bindings (com.vmware.cis), which no registry serves: in process, with the API runtime stand-in.
package com.vmware.cis;

import java.util.Calendar;

/** The types of the session service. */
public interface SessionTypes {
	/** A session's user and times. */
	class Info {
		private String msUser;
		private Calendar moCreatedTime;
		private Calendar moLastAccessedTime;

		public String getUser() {
			return msUser;
		}

		public void setUser(String user) {
			msUser = user;
		}

		public Calendar getCreatedTime() {
			return moCreatedTime;
		}

		public void setCreatedTime(Calendar createdTime) {
			moCreatedTime = createdTime;
		}

		public Calendar getLastAccessedTime() {
			return moLastAccessedTime;
		}

		public void setLastAccessedTime(Calendar lastAccessedTime) {
			moLastAccessedTime = lastAccessedTime;
		}

		@Override
		public String toString() {
			return "{user=" + msUser + ", created_time=" + moCreatedTime.toInstant() + ", last_accessed_time="
					+ moLastAccessedTime.toInstant() + "}";
		}
	}
}
