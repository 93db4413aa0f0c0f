// Stand-in for Google Play services' Plus API: reads the account that the client signed in.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.model.people.Person;

public class Plus {
	public static final Object API = "Plus.API";
	public static final String SCOPE_PLUS_LOGIN = "plus.login";
	public static final People PeopleApi = new People();
	public static final Account AccountApi = new Account();

	public static class People {
		public Person getCurrentPerson(GoogleApiClient client) {
			String name = client.getAccountName();
			return name == null ? null : new Person(name.split("@")[0]);
		}
	}

	public static class Account {
		public String getAccountName(GoogleApiClient client) {
			return client.getAccountName();
		}
	}
}
