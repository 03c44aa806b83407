/*
 * Holds the signed-in clinician's account profile, credentials and feature flags, and moves them
 * between three forms: the server's login response, the secure preference store, and an Android
 * Parcel. A Login.Data response builds a fresh User, refresh copies it onto an existing one, and
 * saveToSharedPrefs persists the result. getFromSharedPrefs rebuilds the user later, and
 * clearUserData wipes its keys on sign-out. Saving also checks the app-wide discipline filter held
 * by ClinicianApp against the disciplines the subscription supports, and may change it. The error
 * constructor carries a failed login's error code, message and reset code in place of profile
 * data.
 */
package com.telvetro.clinician.model;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.telvetro.clinician.ClinicianApp;
import com.telvetro.clinician.network.json.v2.Login;
import com.telvetro.core.etc.FormatUtils;
import com.newrelic.agent.android.NewRelic;

import app.resources.storage.prefs.AppPrefs;

import org.joda.time.DateTime;

public class User implements Parcelable
{
	private static final String TAG = FormatUtils.buildLogTag( User.class.getSimpleName() );


	/**
	 * Preference keys, one per persisted field; saveToSharedPrefs, the AppPrefs constructor and
	 * clearUserData must all use the same set, so a new field needs its key added in all three
	 * places.
	 */
	public static final String ACCESS_CODE_KEY					= "com.telvetro.clinician.model.User.access_code";
	public static final String EMAIL_KEY						= "com.telvetro.clinician.model.User.email";
	public static final String PASSWORD_KEY						= "com.telvetro.clinician.model.User.password";
	public static final String FIRSTNAME_KEY					= "com.telvetro.clinician.model.User.firstname";
	public static final String LASTNAME_KEY						= "com.telvetro.clinician.model.User.lastname";

	private static final String LAST_LOGIN_KEY					= "com.telvetro.clinician.model.User.last_login";
	private static final String STATE_KEY						= "com.telvetro.clinician.model.User.state";
	private static final String DISCIPLINE_KEY					= "com.telvetro.clinician.model.User.discipline";
	private static final String USE_NEW_PDF_KEY					= "com.telvetro.clinician.model.User.use_new_pdf";
	private static final String ACCEPTED_TERMS_KEY				= "com.telvetro.clinician.model.User.accepted_terms";
	private static final String SUBSCRIPTION_KEY				= "com.telvetro.clinician.model.User.subscription";
	private static final String KNOWLEDGE_TRACKS_KEY			= "com.telvetro.clinician.model.User.knowledge_tracks";
	private static final String COURSES_KEY						= "com.telvetro.clinician.model.User.courses";
	/**
	 * Separator for the comma-joined discipline ids kept in _supportedDisciplines, for example
	 * "2,5".
	 */
	public static final String DISCIPLINE_SEPARATOR				= ",";
	public static final String SUPPORTED_DISCIPLINES			= "com.telvetro.clinician.model.User.supported_disciplines";
	private static final String ID_KEY							= "com.telvetro.clinician.model.User.id";


	/**
	 * Removes every key that saveToSharedPrefs writes in a single synchronous commit, so a later
	 * getFromSharedPrefs finds no stored id. The New Relic attribute is dropped as well, so later
	 * telemetry is not tagged with the signed-out student.
	 */
	@SuppressLint( "CommitPrefEdits" )
	public static void clearUserData( AppPrefs prefs )
	{
		prefs.edit()
		     .remove( ID_KEY )
		     .remove( EMAIL_KEY )
		     .remove( FIRSTNAME_KEY )
		     .remove( LASTNAME_KEY )
		     .remove( PASSWORD_KEY )
		     .remove( ACCESS_CODE_KEY )
		     .remove( LAST_LOGIN_KEY )
		     .remove( STATE_KEY )
		     .remove( DISCIPLINE_KEY )
		     .remove( USE_NEW_PDF_KEY )
		     .remove( ACCEPTED_TERMS_KEY )
		     .remove( SUBSCRIPTION_KEY )
		     .remove( KNOWLEDGE_TRACKS_KEY )
		     .remove( COURSES_KEY )
		     .remove( SUPPORTED_DISCIPLINES )
		     .commit();

		// remove the student id attribute from New Relic
		NewRelic.removeAttribute( "studentID" );
	}

	/**
	 * Returns null when the store holds no user: the AppPrefs constructor leaves _id at NO_VALUE
	 * if ID_KEY is absent or prefs is null, and that sentinel is the only thing checked.
	 */
	public static User getFromSharedPrefs( AppPrefs prefs )
	{
		User user = new User( prefs );
		return user.getId() == ClinicianApp.NO_VALUE ? null : user;
	}

	/**
	 * NO_VALUE marks a User with no server id; getFromSharedPrefs and the error constructor both
	 * rely on this initializer.
	 */
	private long _id = ClinicianApp.NO_VALUE;
	private String _email;
	private String _firstName;
	private String _lastName;
	private String _password;
	private DateTime _lastLogin;
	private long _state;
	private long _discipline;
	private String _accessCode;
	private boolean _useNewPDF;
	private boolean _hasAcceptedTerms;
	private boolean _hasASubscription;
	private boolean _hasKnowledgeTracks;
	private boolean _hasCourses;

	/**
	 * Set only by the error constructor; a User built from login data, prefs or a Parcel leaves
	 * them null, so hasLoginError is false for it.
	 */
	private String err;
	private String msg;
	private String reset_code;
	/**
	 * Comma-joined discipline ids the subscription covers; updateCurrentFilterDiscipline and
	 * getSubscriptionDisciplines both split it on DISCIPLINE_SEPARATOR.
	 */
	String _supportedDisciplines;

	public String getAccessCode()
	{
		return _accessCode;
	}

	/**
	 * This and setCurrentFilter read and write the filter kept in ClinicianApp, so the value is
	 * shared across the app rather than stored per User.
	 */
	Long getCurrentFilter()
	{
		return ClinicianApp.getFilterDiscipline();
	}

	public long getDiscipline()
	{
		return _discipline;
	}

	public String getEmail()
	{
		return _email;
	}

	public String getErrorCode()
	{
		return err;
	}

	public String getFirstName()
	{
		return _firstName;
	}

	public long getId()
	{
		return _id;
	}

	public DateTime getLastLogin()
	{
		return _lastLogin;
	}

	public String getLastName()
	{
		return _lastName;
	}

	public String getPassword()
	{
		return _password;
	}

	public String getResetCode()
	{
		return reset_code;
	}

	public long getState()
	{
		return _state;
	}

	/**
	 * Returns null rather than an empty array when nothing is stored; "2,5" gives {"2", "5"}.
	 */
	public String[] getSubscriptionDisciplines()
	{
		return _supportedDisciplines != null && !_supportedDisciplines.isEmpty() ? _supportedDisciplines.split( DISCIPLINE_SEPARATOR ) : null;
	}

	public boolean hasAcceptedTerms()
	{
		return _hasAcceptedTerms;
	}

	public boolean hasASubscription()
	{
		return _hasASubscription;
	}

	public boolean hasCourses()
	{
		return _hasCourses;
	}

	public boolean hasKnowledgeTracks()
	{
		return _hasKnowledgeTracks;
	}

	/**
	 * True only for a User from the error constructor whose error code is still non-empty after
	 * quote stripping.
	 */
	public boolean hasLoginError()
	{
		return err != null && err.length() > 0 ;
	}

    /**
     * Compares every persisted field, password and last login included, but ignores err, msg and
     * reset_code, so two error results with different codes compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof User)) return false;

        User user = (User) o;

        if (_id != user._id) return false;
        if (_state != user._state) return false;
        if (_discipline != user._discipline) return false;
        if (_useNewPDF != user._useNewPDF) return false;
        if (_hasAcceptedTerms != user._hasAcceptedTerms) return false;
        if (_hasASubscription != user._hasASubscription) return false;
        if (_hasKnowledgeTracks != user._hasKnowledgeTracks) return false;
        if (_hasCourses != user._hasCourses) return false;
        if (_email != null ? !_email.equals(user._email) : user._email != null) return false;
        if (_firstName != null ? !_firstName.equals(user._firstName) : user._firstName != null) return false;
        if (_lastName != null ? !_lastName.equals(user._lastName) : user._lastName != null) return false;
        if (_password != null ? !_password.equals(user._password) : user._password != null) return false;
        if (_accessCode != null ? !_accessCode.equals(user._accessCode) : user._accessCode != null) return false;
        if (_supportedDisciplines != null ? !_supportedDisciplines.equals( user._supportedDisciplines ) : user._supportedDisciplines != null) return false;
        return _lastLogin != null ? _lastLogin.equals(user._lastLogin) : user._lastLogin == null;

    }

    /**
     * Needs both email and password non-empty; a User built from Login.Data always has an empty
     * password, so it fails this check until setPassword is called.
     */
    public boolean haveCredentials()
	{
		return _email != null
				&& _email.length() > 0
				&& _password != null
				&& _password.length() > 0;
	}

	/**
	 * Copies the server's profile and flags unconditionally, but copies email, password and access
	 * code only when the other value is non-empty. Because a User built from Login.Data always has
	 * an empty password, refreshing from it keeps the password already held here. The result is
	 * persisted straight away, which also re-checks the discipline filter.
	 */
	public void refresh( User other )
	{
		_id = other._id;
		_firstName = other._firstName;
		_lastName = other._lastName;
		_lastLogin = other._lastLogin;
		_state = other._state;
		_discipline = other._discipline;
		_useNewPDF = other._useNewPDF;
		_hasAcceptedTerms = other.hasAcceptedTerms();
		_hasASubscription = other.hasASubscription();
		_hasKnowledgeTracks = other.hasKnowledgeTracks();
		_hasCourses = other._hasCourses;
		_supportedDisciplines = other._supportedDisciplines;

		if ( other.getEmail() != null && other.getEmail().length() > 0 )
		{
			_email = other.getEmail();
		}
		if ( other.getPassword() != null && other.getPassword().length() > 0 )
		{
			_password = other.getPassword();
		}
		if ( other.getAccessCode() != null && other.getAccessCode().length() > 0 )
		{
			_accessCode = other.getAccessCode();
		}

		saveToSharedPrefs();
	}

    /**
     * Mixes the same fields as equals, folding each long to int by XOR of its high and low halves,
     * so equal Users get equal hashes.
     */
    @Override
    public int hashCode() {
        int result = (int) (_id ^ (_id >>> 32));
        result = 31 * result + (_email != null ? _email.hashCode() : 0);
        result = 31 * result + (_firstName != null ? _firstName.hashCode() : 0);
        result = 31 * result + (_lastName != null ? _lastName.hashCode() : 0);
        result = 31 * result + (_password != null ? _password.hashCode() : 0);
        result = 31 * result + (_lastLogin != null ? _lastLogin.hashCode() : 0);
        result = 31 * result + (_accessCode != null ? _accessCode.hashCode() : 0);
        result = 31 * result + (int) (_state ^ (_state >>> 32));
        result = 31 * result + (int) (_discipline ^ (_discipline >>> 32));
        result = 31 * result + (_useNewPDF ? 1 : 0);
        result = 31 * result + (_hasAcceptedTerms ? 1 : 0);
        result = 31 * result + (_hasASubscription ? 1 : 0);
        result = 31 * result + (_hasKnowledgeTracks ? 1 : 0);
        result = 31 * result + (_hasCourses ? 1 : 0);
        result = 31 * result + (_supportedDisciplines != null ? _supportedDisciplines.hashCode() : 0);
        return result;
    }

    /**
     * Writes to ClinicianApp.getSecurePrefs() and calls updateCurrentFilterDiscipline first; that
     * method splits _supportedDisciplines directly, so the field must be non-null here.
     */
    @SuppressLint( "CommitPrefEdits" )
	void saveToSharedPrefs()
	{
		AppPrefs prefs = ClinicianApp.getSecurePrefs();
		updateCurrentFilterDiscipline();

		// set our access code to blank if its null or empty
		if ( _accessCode != null && _accessCode.length() > 0 )
		{
			prefs.putString( User.ACCESS_CODE_KEY, _accessCode );
		}
		else
		{
			prefs.putString( User.ACCESS_CODE_KEY, "" );
		}

		// Email and password follow the same rule as the access code: a null or empty value is
		// stored as an empty string.
		if ( _email != null && _email.length() > 0 )
		{
			prefs.putString( User.EMAIL_KEY, _email );
		}
		else
		{
			prefs.putString( User.EMAIL_KEY, "" );
		}

		if ( _password != null && _password.length() > 0 )
		{
			prefs.putString( User.PASSWORD_KEY, _password );
		}
		else
		{
			prefs.putString( User.PASSWORD_KEY, "" );
		}

		// Names and the discipline list are written as they are, null included.
		prefs.putString( User.FIRSTNAME_KEY, _firstName );
		prefs.putString( User.LASTNAME_KEY, _lastName );
		prefs.putString( User.SUPPORTED_DISCIPLINES, _supportedDisciplines );


		// Numeric and boolean fields go through one editor and one synchronous commit; _lastLogin
		// must be non-null, which every constructor ensures.
		prefs.edit()
		     .putLong( ID_KEY, _id )
		     .putLong( LAST_LOGIN_KEY, _lastLogin.getMillis() )
		     .putLong( STATE_KEY, _state )
		     .putLong( DISCIPLINE_KEY, _discipline )
		     .putBoolean( USE_NEW_PDF_KEY, _useNewPDF )
		     .putBoolean( ACCEPTED_TERMS_KEY, _hasAcceptedTerms )
		     .putBoolean( SUBSCRIPTION_KEY, _hasASubscription )
		     .putBoolean( KNOWLEDGE_TRACKS_KEY, _hasKnowledgeTracks )
		     .putBoolean( COURSES_KEY, _hasCourses )
		     .commit();
		Log.d( TAG, "saving to shared prefs: email=" + _email + " pass=" +
		            "*******" );
	}

	public void setAccessKey( String accessKey )
	{
		_accessCode = accessKey;
	}

	void setCurrentFilter( Long discipline )
	{
		ClinicianApp.setFilterDiscipline( discipline );
	}

	/**
	 * Returns this so the call can be chained.
	 */
	public User setPassword( String password )
	{
		_password = password;
		return this;
	}

	@Override
	public String toString()
	{
		// Password and access code are masked; every other field is printed.
		return "User{" +
		       "_id=" + _id +
		       ", _email='" + _email + '\'' +
		       ", _firstName='" + _firstName + '\'' +
		       ", _lastName='" + _lastName + '\'' +
		       ", _password='*******'" +
		       ", _lastLogin=" + _lastLogin +
		       ", _state=" + _state +
		       ", _discipline=" + _discipline +
		       ", _useNewPDF=" + _useNewPDF +
		       ", _hasAcceptedTerms=" + _hasAcceptedTerms +
	           ", _hasASubscription=" + _hasASubscription +
	           ", _hasKnowledgeTracks=" + _hasKnowledgeTracks +
	           ", _hasCourses=" + _hasCourses +
		       ", _accessCode='*******'" +
	           ", _supportedDisciplines='" + _supportedDisciplines + '\'' +
		       '}';
	}

	/**
	 * Ensures the app-wide filter is one of the subscription's disciplines, switching to the first
	 * one when it is not. The filter is compared as text, so a null filter becomes "null" and
	 * never matches. Example: filter 3 with "2,5" finds no match and sets the filter to 2; filter
	 * 5 matches, and nothing changes.
	 */
	void updateCurrentFilterDiscipline()
	{
		String filter = String.valueOf( getCurrentFilter() );
		Log.d( TAG, "prefs discipline:" + filter + " users=" + _supportedDisciplines );
		// split drops trailing empty strings. An empty list "" gives one empty entry, which then
		// fails Long.valueOf and is only logged. A list of just "," gives an empty array and
		// reaches the no-disciplines branch.
		String[] disciplines = _supportedDisciplines.split(DISCIPLINE_SEPARATOR);
		boolean ok = false;
		for( String discipline : disciplines )
		{
			if( discipline.equals( filter ) )
			{
				ok = true;
				break;
			}
		}

		if( !ok )
		{
			if( disciplines.length > 0 )
			{
				try
				{
					// Only the first entry is tried; if it is not a number, the filter is left as
					// it was.
					Long newFilter = Long.valueOf( disciplines[0] );
					Log.w( TAG, "current filter disciplines NOT supported by subscription, changing to first" );
					setCurrentFilter( newFilter );
				}
				catch ( NumberFormatException e )
				{
					Log.e( TAG, "error parsing discipline, current filter likely incorrect" );
				}
			}
			else
			{
				Log.e( TAG, "no disciplines supported, not sure what to do" );
			}
		}
	}

	public boolean useNewPDF()
	{
		return _useNewPDF;
	}

    /**
     * No file descriptors are written, so no content flags are reported.
     */
    @Override
    public int describeContents() {
        return 0;
    }

	/**
	 * Field order here must match the Parcel constructor exactly, because Parcel values are read
	 * back by position; _lastLogin goes as epoch millis, and each boolean as the int 1 or 0.
	 */
	@Override
	public void writeToParcel( Parcel dest, int flags )
	{
		dest.writeLong( _id );
		dest.writeString( _email );
		dest.writeString( _firstName );
		dest.writeString( _lastName );
		dest.writeString( _password );
		dest.writeString( _accessCode );
		dest.writeLong( _lastLogin.getMillis() );
		dest.writeLong( _state );
		dest.writeLong( _discipline );
		dest.writeInt( _useNewPDF ? 1 : 0 );
		dest.writeInt( _hasAcceptedTerms ? 1 : 0 );
		dest.writeInt( _hasASubscription ? 1 : 0 );
		dest.writeInt( _hasKnowledgeTracks ? 1 : 0 );
		dest.writeInt( _hasCourses ? 1 : 0 );
		dest.writeString( _supportedDisciplines );
	}

	/**
	 * Required by Parcelable; rebuilds a User through the private Parcel constructor.
	 */
	public static final Creator<User> CREATOR = new Creator<User>()
	{
		public User createFromParcel( Parcel in )
		{
			return new User( in );
		}

		public User[] newArray( int size )
		{
			return new User[size];
		}
	};

	/**
	 * Builds the result of a failed login: profile fields take the same defaults as the no-arg
	 * constructor, and _id stays NO_VALUE. Double quotes are stripped from all three strings, so a
	 * code sent with surrounding quotes loses them; none of the three may be null, since replace
	 * is called on each.
	 */
	public User( String err, String msg, String reset_code )
	{
		_email = "";
		_firstName = "";
		_lastName = "";
		_password = "";
		_lastLogin = new DateTime( 0 );
		_state = ClinicianApp.NO_VALUE;
		_discipline = ClinicianApp.NO_VALUE;
		_accessCode = "";
		_useNewPDF = false;
		_hasAcceptedTerms = false;
		_hasASubscription = false;
		_hasKnowledgeTracks = false;
		_hasCourses = false;
		_supportedDisciplines = "";

		this.err = err.replace( "\"", "" );
		this.msg = msg.replace( "\"", "" );
		this.reset_code = reset_code.replace( "\"", "" );
	}

	/**
	 * Defaults are empty strings, NO_VALUE for state and discipline, and epoch zero for last
	 * login, with _id left at NO_VALUE.
	 */
	public User()
	{
		_email = "";
		_firstName = "";
		_lastName = "";
		_password = "";
		_lastLogin = new DateTime( 0 );
		_state = ClinicianApp.NO_VALUE;
		_discipline = ClinicianApp.NO_VALUE;
		_accessCode = "";
		_useNewPDF = false;
		_hasAcceptedTerms = false;
		_hasASubscription = false;
		_hasKnowledgeTracks = false;
		_hasCourses = false;
		_supportedDisciplines = "";
	}

	/**
	 * Maps a login response onto a fresh User. State and discipline are taken only when positive,
	 * otherwise they stay NO_VALUE. A missing last-login time becomes the current time rather than
	 * epoch zero. The password is always set empty, and refresh then keeps the stored one.
	 */
	public User( Login.Data loginData )
	{
		_email = "";
		_firstName = "";
		_lastName = "";
		_password = "";
		_lastLogin = new DateTime( 0 );
		_state = ClinicianApp.NO_VALUE;
		_discipline = ClinicianApp.NO_VALUE;
		_accessCode = "";
		_useNewPDF = false;
		_hasAcceptedTerms = false;
		_hasASubscription = false;
		_hasKnowledgeTracks = false;
		_hasCourses = false;
		_supportedDisciplines = "";

		this._id = loginData.getStudentid();
		this._email = loginData.getEmail();
		this._firstName = loginData.getFirstname();
		this._lastName = loginData.getLastname();
		this._password = "";
		this._accessCode = loginData.getAccessCode() != null ? loginData.getAccessCode() : "";
		if ( loginData.getStateid() > 0 )
		{
			this._state = loginData.getStateid();
		}
		if ( loginData.getDiscipline_id() > 0 )
		{
			this._discipline = loginData.getDiscipline_id();
		}
		if ( loginData.getLastlogindatetime() != null )
		{
			this._lastLogin = new DateTime( loginData.getLastlogindatetime().getTime() );
		}
		else
		{
			this._lastLogin = new DateTime();
		}
		// Any positive flag value counts as true.
		this._useNewPDF = loginData.getUse_new_pdf() > 0;
		this._hasAcceptedTerms = loginData.has_accepted_terms();
		this._hasASubscription = loginData.has_subscription();
		this._hasKnowledgeTracks = loginData.has_knowledge_tracks();
		this._hasCourses = loginData.has_courses();

		// A null discipline list keeps the default empty string, which
		// updateCurrentFilterDiscipline can still split.
		if( loginData.getSubscriptionDisciplines() != null )
		{
			_supportedDisciplines = loginData.getSubscriptionDisciplines();
		}
	}

	/**
	 * Reads the stored user back. A null store yields a User whose _id is NO_VALUE, which
	 * getFromSharedPrefs reports as null. Longs and booleans fall back to the defaults just set,
	 * but strings are read without a default, so their value for a missing key is whatever
	 * AppPrefs.getString returns.
	 */
	public User( AppPrefs appPrefs )
	{
		_email = "";
		_firstName = "";
		_lastName = "";
		_password = "";
		_lastLogin = new DateTime( 0 );
		_state = ClinicianApp.NO_VALUE;
		_discipline = ClinicianApp.NO_VALUE;
		_accessCode = "";
		_useNewPDF = false;
		_hasAcceptedTerms = false;
		_hasASubscription = false;
		_hasKnowledgeTracks = false;
		_hasCourses = false;
		_supportedDisciplines = "";

		if ( appPrefs == null )
		{
			return;
		}

		_id = appPrefs.getLong( ID_KEY, _id );
		_email = appPrefs.getString( EMAIL_KEY );
		_accessCode = appPrefs.getString( ACCESS_CODE_KEY );
		_firstName = appPrefs.getString( FIRSTNAME_KEY );
		_lastName = appPrefs.getString( LASTNAME_KEY );
		_password = appPrefs.getString( PASSWORD_KEY );
		_state = appPrefs.getLong( STATE_KEY, _state );
		_discipline = appPrefs.getLong( DISCIPLINE_KEY, _discipline );
		// Last login is stored as epoch millis and defaults to epoch zero.
		_lastLogin = new DateTime( appPrefs.getLong( LAST_LOGIN_KEY, _lastLogin.getMillis() ) );
		_useNewPDF = appPrefs.getBoolean( USE_NEW_PDF_KEY, _useNewPDF );
		_hasAcceptedTerms = appPrefs.getBoolean( ACCEPTED_TERMS_KEY, _hasAcceptedTerms );
		_hasASubscription = appPrefs.getBoolean( SUBSCRIPTION_KEY, _hasASubscription );
		_hasKnowledgeTracks = appPrefs.getBoolean( KNOWLEDGE_TRACKS_KEY, _hasKnowledgeTracks );
		_hasCourses = appPrefs.getBoolean( COURSES_KEY, _hasCourses );
		_supportedDisciplines = appPrefs.getString( SUPPORTED_DISCIPLINES );

	}

	/**
	 * Reads fields in the exact order writeToParcel wrote them, so every default set above is
	 * overwritten.
	 */
	private User( Parcel in )
	{
		_email = "";
		_firstName = "";
		_lastName = "";
		_password = "";
		_lastLogin = new DateTime( 0 );
		_state = ClinicianApp.NO_VALUE;
		_discipline = ClinicianApp.NO_VALUE;
		_accessCode = "";
		_useNewPDF = false;
		_hasAcceptedTerms = false;
		_hasASubscription = false;
		_hasKnowledgeTracks = false;
		_hasCourses = false;
		_supportedDisciplines = "";

		_id = in.readLong();
		_email = in.readString();
		_firstName = in.readString();
		_lastName = in.readString();
		_password = in.readString();
		_accessCode = in.readString();
		_lastLogin = new DateTime( in.readLong() );
		_state = in.readLong();
		_discipline = in.readLong();
		_useNewPDF = in.readInt() != 0;
		_hasAcceptedTerms = in.readInt() != 0;
		_hasASubscription = in.readInt() != 0;
		_hasKnowledgeTracks = in.readInt() != 0;
		_hasCourses = in.readInt() != 0;
		_supportedDisciplines = in.readString();
	}

}
