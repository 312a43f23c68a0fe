/*
 * Models one contact built either from a Talker via builderFrom or from a ContactBuilder, and
 * derives display text from it. The private builder constructor lower-cases and trims the address
 * and computes the domain from it. First and last names are never null on that path. Name,
 * initial, label, status and property-highlight helpers build on each other, and a few derived
 * strings are cached lazily in mutable fields. Instances round-trip through an Android Parcel:
 * writeToParcel and the Parcel constructor must keep the same field order, and status travels as
 * Gson JSON. The static joinNames formats recipient lists with a replaceable five-entry format
 * table.
 */
package app.model2;

import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.Log;

import com.prividor.android.api.Organization;
import com.prividor.android.api.Properties;
import com.prividor.android.api.SearchHighlights;
import com.prividor.android.api.Status;
import com.prividor.android.api.Talker;
import com.prividor.android.bulletins.DisplayableSender;
import com.google.gson.Gson;

import app.core.AccountManager;
import app.core.util.ArrayUtils;
import app.core.util.CollectionUtils;
import app.core.util.Preconditions;
import app.core.util.StringUtils;
import app.util.Avatar;

import io.jsonwebtoken.lang.Strings;

import java.text.Normalizer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTime;

/** A Talker with derived fields, caching, and convenience methods for display. */
public final class Contact implements Parcelable, DisplayableSender, Avatar {

  private static final Pattern EMAIL_PATTERN =
      Pattern.compile("([a-zA-Z0-9]+[._'-])*[a-zA-Z0-9]+@[a-zA-Z0-9]+([.-][a-zA-Z0-9]+)*\\.[a-zA-Z]{2,}");
  /**
   * Only sort key used by SORT_ORDER; builderFrom fills it with the talker timestamp in
   * milliseconds, and it is 0 when there is no timestamp.
   */
  private final long rank;

  /**
   * Indexed by case in joinNames: 0 for no recipients (the current user), 1 for one, 2 for two, 3
   * for three, 4 for the first two plus a count of the rest. It is replaceable through
   * setDisplayFormats, so every entry must keep these argument positions.
   */
  private static String[] DISPLAY_FORMATS = {
      "%1$s (You)",
      "%1$s",
      "%1$s and %2$s",
      "%1$s, %2$s and %3$s",
      "%1$s, %2$s +%3$s"
  };

  private long botId;
  /**
   * Case-insensitive: skips leading non-letters up to any '@', captures the first letter, then
   * skips further non-letters and optionally captures one more letter. "j.smith" gives "j" and
   * "s"; "john" gives "j" and "o", because zero non-letters are skipped before the second letter.
   */
  public static final Pattern NAME_INITIALS_PATTERN = Pattern.compile("^[^a-z@]*([a-z])[^a-z@]*([a-z]?)", Pattern.CASE_INSENSITIVE);
  /**
   * Runs of two or more whitespace characters, collapsed to one space in joinNonEmpty; a lone tab
   * is left as is.
   */
  private static final Pattern WHITESPACE_PATTERN = Pattern.compile("\\s\\s+");
  /**
   * Every part before the group is optional, so find() always succeeds at the start. Because '.'
   * excludes line terminators without DOTALL, group 1 stops at the first line break.
   */
  private static final Pattern LEADING_JUNK_PATTERN = Pattern.compile("^[\\p{Punct}\\p{Digit}\\p{Blank}\\p{Cntrl}]*(.*)");
  /**
   * Removes the combining marks that NFKD normalization splits off accented letters.
   */
  private static final Pattern DIACRITICS_PATTERN = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");
  /**
   * Lower-cased and trimmed by the builder constructor; the Parcel constructor stores whatever
   * string was written.
   */
  private final String address;
  /**
   * Null when the address has no '@', or when its last '@' is the first or the last character; see
   * domainOf.
   */
  private final String domain;
  private final long identifier;
  private final String firstName;
  private final String lastName;
  private final long createdAt;
  private final boolean verified;
  private final double relevanceScore;
  /**
   * Not written to the Parcel, so an unparceled contact always has index 0.
   */
  private final int index;
  private final String notificationMethod;
  private final String avatarUrl;
  private final boolean personal;
  private final String phoneNumber;
  private boolean bot;
  private final String visibility;
  private final boolean deactivated;
  /**
   * Not final and only copied by toBuilder, but it takes part in equals and hashCode.
   */
  private String nickname;
  /**
   * The four fields from here down are lazy caches filled on first call and never reset. That is
   * consistent only because the names, address and domain they derive from are final.
   */
  private String firstLastInitials;
  private String lastFirstInitials;
  private String propertiesSummary;
  private String firstLastEmail;
  private String lastFirstEmail;
  /**
   * May carry an expiry time; isStatusActive and getStatusText decide whether it still counts.
   */
  private Status status;

  private List<Organization> organizations;
  private List<Properties> properties;
  private SearchHighlights searchHighlights;
  private boolean muted;
  private String displayAddress;
  /**
   * Boxed, so it stays null until setPosition is called; the same holds for timestamp.
   */
  private Integer position;
  private Long timestamp;

  /**
   * Reads the builder fields directly. Converting null names to "" lets later firstName.isEmpty()
   * and initial lookups run without null checks.
   */
  private Contact(ContactBuilder builder) {
    identifier = builder.id;
    address = normalizeAddress(builder.address);
    domain = domainOf(address);
    firstName = StringUtils.nullToEmpty(builder.firstName);
    lastName = StringUtils.nullToEmpty(builder.lastName);
    createdAt = builder.createdAt;
    rank = builder.rank;
    verified = builder.verified;
    deactivated = builder.deactivated;
    relevanceScore = builder.relevanceScore;
    index = builder.index;
    notificationMethod = builder.notificationMethod;
    avatarUrl = builder.avatarUrl;
    visibility = builder.visibility;
    personal = builder.personal;
    phoneNumber = builder.phoneNumber;
    bot = builder.bot;
    nickname = builder.nickname;
    propertiesSummary = builder.propertiesSummary;
    organizations = builder.organizations;
    properties = builder.properties;
    searchHighlights = builder.searchHighlights;
    muted = builder.muted;
    botId = builder.botId;
    status = builder.status;
    displayAddress = builder.displayAddress;
  }


  public static String domainOf(String address) {
    if (StringUtils.isEmpty(address)) return null;
    int i = address.lastIndexOf("@");
    return (i > 0) && (i < address.length() - 1) ? address.substring(i + 1) : null;
  }

  /**
   * @return the empty string if {@code src} is empty, otherwise the first code point of {@code src},
   *         as a string.
   */
  private static String firstCharOf(String src) {
    // Works by code point, so a leading surrogate pair such as an emoji is returned whole as two
    // chars instead of being split.
    return StringUtils.isEmpty(src)
        ? ""
        : src.substring(0, Character.charCount(src.codePointAt(0)));
  }

  /**
   * Leading punctuation, digits and blanks are stripped before taking the first code point, so "
   * 3-anna" yields "A"; input with nothing left yields "".
   */
  static String initialOf(String str) {
    return firstCharOf(stripLeadingPunctuation(str)).toUpperCase();
  }

  /**
   * Null returns false; otherwise the whole string must match EMAIL_PATTERN.
   */
  public static boolean isValidEmail(String address) {
    return ((address != null) && EMAIL_PATTERN.matcher(address).matches() && !address.startsWith("."));
  }

  public String getNotificationMethod() {
    return notificationMethod;
  }

  public List<Organization> getOrganizations() {
    return organizations;
  }

  public String getPhoneNumber() {
    return phoneNumber;
  }
  public List<Properties> getProperties() {
    return properties;
  }

  public void setProperties(List<Properties> properties) {
    this.properties = properties;
  }

  public String getPropertiesSummary() {
    return propertiesSummary;
  }

  public List<List<Integer>> getAddressHighlights(){ return addressHighlights();}

  /**
   * Returns null both when no highlights exist and when the list is empty, so callers only need a
   * null check; the address and last-name variants follow the same rule.
   */
  public List<List<Integer>> getFirstNameHighlights(){
    if(searchHighlights == null) return null;
    List<List<Integer>> firstNameHighlights = searchHighlights.getFirstName();
    if(firstNameHighlights != null && firstNameHighlights.size() > 0){
      return firstNameHighlights;
    }
    return null;
  }

  public List<List<Integer>> getLastNameHighlights(){
    if(searchHighlights == null) return null;
    List<List<Integer>> lastNameHighlights = searchHighlights.getLastName();
    if(lastNameHighlights != null && lastNameHighlights.size() > 0){
      return lastNameHighlights;
    }
    return null;
  }

  /**
   * Returns null, not an empty builder, when there are no properties.
   */
  public SpannableStringBuilder getHighlightedValues(){
    if(properties != null && properties.size() > 0){
      return highlightedValues();
    }
    return null;
  }

  /**
   * Precondition: properties is non-null, which getPropertyLabel checks first. A property's values
   * array wins over its single value. For example, property A with values ["x","y"] and property B
   * with value "z" join to "x, y, z". A property with an empty array adds its single value even
   * when that value is null.
   */
  private String joinPropertyValues(){
    List<String> values = new ArrayList<>();

    for(Properties property: properties){
      if(property.getValues() != null && property.getValues().length > 0){
        values.addAll(Arrays.asList(property.getValues()));
      } else {
        values.add(property.getValue());
      }
    }

    return Strings.arrayToDelimitedString(values.toArray(), ", ");
  }

  private List<List<Integer>> addressHighlights(){
    if(searchHighlights == null) return null;
    List<List<Integer>> addressHighlights = searchHighlights.getAddress();
    if(addressHighlights != null && addressHighlights.size() > 0){
      return addressHighlights;
    }
    return null;
  }

  /**
   * Only properties with a non-null single value contribute, and only the first highlight pair of
   * each is applied. The pair is read as start and length, so [2,3] on "abcdefg" bolds "cde". Each
   * value is followed by ", ", and the final delimiter is removed afterwards by deleting its two
   * characters from the end.
   */
  private SpannableStringBuilder highlightedValues(){
    SpannableStringBuilder highlights = new SpannableStringBuilder();
    SpannableString delimiter = new SpannableString(", ");

    for(Properties property: properties){
      if(property.getValue() != null){
        SpannableString content = new SpannableString(property.getValue());

        if(property.getSearchHighlights().getValue() != null && property.getSearchHighlights().getValue().size() > 0){
          List<Integer> highlight = property.getSearchHighlights().getValue().get(0);
          content.setSpan(new StyleSpan(Typeface.BOLD),
                  highlight.get(0),
                  highlight.get(0) + highlight.get(1),
                  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        highlights.append(content);
        highlights.append(delimiter);
      }
    }

    if(highlights.length() > 0){
      highlights.delete(highlights.length() - delimiter.length(), highlights.length());
    }

    return highlights;
  }

  public boolean isVerified() {
    return verified;
  }

  /**
   * Compares identity and profile fields only. Status, bot, botId, index, organizations,
   * properties, search highlights, display address, position, timestamp and the caches are
   * ignored, so contacts that differ only in those are equal.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    Contact contact = (Contact) o;

    if (identifier != contact.identifier) return false;
    if (createdAt != contact.createdAt) return false;
    if (rank != contact.rank) return false;
    if (verified != contact.verified) return false;
    if (deactivated != contact.deactivated) return false;
    // Double.compare treats NaN as equal to itself and separates 0.0 from -0.0, which matches the
    // doubleToLongBits bits hashed below.
    if (Double.compare(contact.relevanceScore, relevanceScore) != 0) return false;
    if (personal != contact.personal) return false;
    if (address != null ? !address.equals(contact.address) : contact.address != null) return false;
    if (domain != null ? !domain.equals(contact.domain) : contact.domain != null) return false;
    if (firstName != null ? !firstName.equals(contact.firstName) : contact.firstName != null) return false;
    if (lastName != null ? !lastName.equals(contact.lastName) : contact.lastName != null) return false;
    if (notificationMethod != null ? !notificationMethod.equals(contact.notificationMethod) : contact.notificationMethod != null) return false;
    if (avatarUrl != null ? !avatarUrl.equals(contact.avatarUrl) : contact.avatarUrl != null) return false;
    if (visibility != null ? !visibility.equals(contact.visibility) : contact.visibility != null) return false;
    if (phoneNumber != null ? !phoneNumber.equals(contact.phoneNumber) : contact.phoneNumber != null) return false;
    if (muted != contact.muted) return false;
    return nickname != null ? nickname.equals(contact.nickname) : contact.nickname == null;
  }

  @Override
  public int hashCode() {
    // Hashes exactly the fields that equals compares. muted is mutable and included, so toggling
    // it on a contact held in a hash-based collection changes its bucket.
    int result = (int) (identifier ^ (identifier >>> 32));
    result = 31 * result + (address != null ? address.hashCode() : 0);
    result = 31 * result + (domain != null ? domain.hashCode() : 0);
    result = 31 * result + (firstName != null ? firstName.hashCode() : 0);
    result = 31 * result + (lastName != null ? lastName.hashCode() : 0);
    result = 31 * result + (int) (createdAt ^ (createdAt >>> 32));
    result = 31 * result + (int) (rank ^ (rank >>> 32));
    result = 31 * result + (verified ? 1 : 0);
    result = 31 * result + (deactivated ? 1 : 0);
    long relevanceBits = Double.doubleToLongBits(relevanceScore);
    result = 31 * result + (int) (relevanceBits ^ (relevanceBits >>> 32));
    result = 31 * result + (notificationMethod != null ? notificationMethod.hashCode() : 0);
    result = 31 * result + (avatarUrl != null ? avatarUrl.hashCode() : 0);
    result = 31 * result + (visibility != null ? visibility.hashCode() : 0);
    result = 31 * result + (personal ? 1 : 0);
    result = 31 * result + (phoneNumber != null ? phoneNumber.hashCode() : 0);
    result = 31 * result + (muted ? 1 : 0);
    result = 31 * result + (nickname != null ? nickname.hashCode() : 0);
    return result;
  }

  public String getVisibility() {
    return visibility;
  }

  /**
   * Requires a non-null notificationMethod.
   */
  public boolean isApp() {
    return notificationMethod.equals("app");
  }

  /**
   * @return The input without leading punctuation, digits, blanks and control characters, or the
   *         empty string.
   */
  public static String stripLeadingPunctuation(String src) {
    if (!StringUtils.isEmpty(src)) {
      Matcher matcher = LEADING_JUNK_PATTERN.matcher(src);
      // For non-empty input this always succeeds. Input made only of skipped characters, such as
      // "!?..", returns "".
      if (matcher.find()) return matcher.group(1);
    }
    return "";
  }

  /** @return The upper-cased first character of {@link #getFirstLastEmail()}. */
  public String getFirstLastInitials() {
    if (firstLastInitials == null) {
      // The first-last email begins with the first name, else the last name, else the local part.
      // "Ann Lee" gives "A" because that string is lower-cased before upper-casing here.
      firstLastInitials = firstCharOf(getFirstLastEmail()).toUpperCase();
    }
    return firstLastInitials;
  }

  /** @return The first name provided for this Contact. */
  public String getFirstName() {
    return firstName;
  }

  public int getIndex() {
    return index;
  }

  public String getLocalInitials() {
    String localPart = getLocalPart();
    Matcher matcher = NAME_INITIALS_PATTERN.matcher(localPart);

    String initials = "";
    if(matcher.find()){
      initials = matcher.group(1) + matcher.group(2);
      initials = initials.toUpperCase();
    }

    if(initials.isEmpty()){
      if(localPart.length() > 2) {
        initials = localPart.substring(0, 2);
      } else {
        initials = localPart;
      }
    }

    return initials;
  }

  public String getDisplayTitle() {
    // Two spaces separate the name from the status emoji.
    return isStatusActive() ? getDisplayName() + "  " + getStatusEmoji() : getDisplayName();
  }

  public String getLastName() {
    return lastName;
  }

  /** @return The last name, lower-cased and without diacritics. */
  public String getNormalizedLastName() {
    // stripDiacritics also lower-cases, so "Émile" becomes "emile".
    return stripDiacritics(lastName);
  }

  public ContactBuilder toBuilder() {
    // The address is already normalized, and normalizing it again in the constructor changes
    // nothing. Only the fields set below carry over. Visibility, display address, properties
    // summary, organizations, properties, search highlights and index start at builder defaults.
    ContactBuilder builder = new ContactBuilder(address);
    builder.setId(identifier);
    builder.setFirstName(firstName);
    builder.setLastName(lastName);
    builder.setCreatedAt(createdAt);
    builder.setRank(rank);
    builder.setVerified(verified);
    builder.setDeactivated(deactivated);
    builder.setRelevanceScore(relevanceScore);
    builder.setNotificationMethod(notificationMethod);
    builder.setAvatarUrl(avatarUrl);
    builder.setPersonal(personal);
    builder.setPhoneNumber(phoneNumber);
    builder.setMutedBoxed(muted);
    builder.setNickname(nickname);
    builder.setBot(bot);
    builder.setBotId(botId);
    builder.setStatus(status);
    return builder;
  }

  public boolean hasName() {
    // Both names must be non-empty; a first name alone is not enough.
    return !StringUtils.isEmpty(getFirstName()) && !StringUtils.isEmpty(getLastName());
  }

  public Status getActiveStatus() {
    return isStatusActive() ? status : null;
  }

  public String getLabelWithStatus(String defaultDomain) {
    // The label and the status text are joined by a space, a U+2022 bullet and a space; without an
    // active status only the label is returned.
    String statusText = getStatusText();
    if(statusText == null) {
      return (getLabelFor(defaultDomain));
    } else {
      return  (getLabelFor(defaultDomain) + " \u2022 " + statusText);
    }
  }

  public String getStatusLabel() {
    String statusText = getStatusText();
    if(statusText == null) {
      return (getDisplayName());
    } else {
      return  (getDisplayName() + " \u2022 " + statusText);
    }
  }

  public boolean isMuted() {
    return muted;
  }

  public void setMuted(boolean muted) {
    this.muted = muted;
  }

  public boolean setBot(boolean bot) {
    // Returns the value just stored, not the previous one.
    this.bot = bot;
    return bot;
  }

  public static String stripDiacritics(String src) {
    if (src == null) return null;
    String normalized = src.toLowerCase();
    // Lower-casing happens before decomposition. NFKD also expands compatibility characters, so a
    // ligature such as "ﬁ" becomes "fi".
    if (!Normalizer.isNormalized(normalized, Normalizer.Form.NFKD)) {
      normalized = Normalizer.normalize(normalized, Normalizer.Form.NFKD);
    }
    return DIACRITICS_PATTERN.matcher(normalized).replaceAll("");
  }

  public boolean isFavorite() {
    return "favorite".equals(visibility);
  }

  /**
   * Joins the recipients' names using the display formats, chosen by count.
   */
  public static String joinNames(Contact[] recipients) {
    // An empty array or a null first element falls through to the "You" format with the signed-in
    // account's contact. Every recipient is scanned for repeats, including those hidden behind the
    // "+n" count.
    if ((recipients.length > 0) && (recipients[0] != null)) {
      if (recipients.length == 1) return String.format(DISPLAY_FORMATS[1], recipients[0].getDisplayName());
      final Set<String> recipientSet = CollectionUtils.newSet(new String[0]);
      final Set<String> dupSet = CollectionUtils.newSet(new String[0]);
      for (final Contact recipient : recipients) {
        final String firstNameOrNull = recipient.getFirstName();
        final String firstWithLastI = recipient.getFirstNameWithLastInitial();
        // A first name or first-name-plus-initial becomes a duplicate once a second recipient
        // produces it. Ann Lee and Ann Kim put "Ann" in dupSet and are labelled "Ann L" and "Ann
        // K". Ann Lee and Ann Lin also repeat "Ann L", so both fall back to full names.
        if (recipientSet.contains(firstNameOrNull)) dupSet.add(firstNameOrNull);
        if (recipientSet.contains(firstWithLastI)) dupSet.add(firstWithLastI);
        recipientSet.add(firstNameOrNull);
        recipientSet.add(firstWithLastI);
      }
      if (recipients.length == 2) {
        return String.format(DISPLAY_FORMATS[2], uniqueLabel(recipients[0], dupSet), uniqueLabel(recipients[1], dupSet));
      } else if (recipients.length == 3) {
        return String.format(DISPLAY_FORMATS[3], uniqueLabel(recipients[0], dupSet), uniqueLabel(recipients[1], dupSet), uniqueLabel(recipients[2], dupSet));
      } else {
        // Four or more recipients show the first two and then length - 2; with five recipients the
        // count shown is 3.
        return String.format(DISPLAY_FORMATS[4], uniqueLabel(recipients[0], dupSet), uniqueLabel(recipients[1], dupSet), recipients.length - 2);
      }
    }
    return String.format(DISPLAY_FORMATS[0], AccountManager.getInstance().requireAccountData().getCurrentContact().getDisplayName());
  }

  /**
   * Tries the first name or address, then first name with last initial, then the full display
   * name, taking the first candidate not marked as repeated.
   */
  private static String uniqueLabel(Contact recip, Set<String> dupSet) {
    if (!dupSet.contains(recip.getFirstNameOrAddress())) return recip.getFirstNameOrAddress();
    if (!dupSet.contains(recip.getFirstNameWithLastInitial())) return recip.getFirstNameWithLastInitial();
    return recip.getDisplayName();
  }

  /**
   * @return The first name, or the address if there is no first name.
   */
  public String getFirstNameOrAddress() {
    return firstName.isEmpty() ? address : firstName;
  }

  /**
   * @return Name with last initial, or the address if there is no first name.
   */
  public String getFirstNameWithLastInitial() {
    // trim removes the trailing space when the last name is empty, so "Ann" with no last name
    // stays "Ann".
    return firstName.isEmpty() ? address : (firstName + " " + getLastInitial()).trim();
  }

  public long getBotId(){
    return botId;
  }

  public boolean isBot() {
    return bot;
  }

  public boolean isPersonal(){
    return personal;
  }

  /**
   * @return Whether there is a status that has not expired.
   */
  public boolean isStatusActive(){
    // A status without an expiry stays active indefinitely. The expiry must be an ISO UTC time
    // with milliseconds and a literal 'Z'. A string that fails to parse leaves the timestamp at 0,
    // so the status counts as expired. getStatusText repeats this test, and the two must change
    // together so getActiveStatus and getStatusText agree.
    if(status == null) {
      return false;
    } else if (status.getUntil() != null) {
      long dateStringToTimeStamp = 0;
      SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
      simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
      try {
        dateStringToTimeStamp = simpleDateFormat.parse(status.getUntil()).getTime();
      } catch (ParseException e) {
        Log.d("Contact Info", "ParseException :" + e.toString());
      }

      if (DateTime.now().getMillis() > dateStringToTimeStamp) {

        return false;

      }

    }

    return true;

  }

  public String getPropertyLabel(String defaultDomain) {
    // Joined property values take precedence; otherwise the display address, or the domain label
    // with status text, is used.
    if(properties != null && properties.size() > 0) {
      return joinPropertyValues();
    } else {
      return getDisplayAddressOr(defaultDomain);
    }
  }

  public Integer getPosition(){
    return position;
  }

  /**
   * @return The display address (or address) if the domain matches or the contact is personal,
   *         otherwise the domain.
   */
  public String getLabelFor(String defaultDomain) {
    if (matchesDomain(defaultDomain) || isPersonal()) return getDisplayAddressOrAddress();
    return getDomain();
  }

  /**
   * @return The properties summary, or the display address label if there is none.
   */
  public String getPropertiesSummaryOr(String fallback) {
    return propertiesSummary == null ? getDisplayAddressOr(fallback) : propertiesSummary;
  }

  /**
   * @return The active status text, or the properties summary label if there is none.
   */
  public String getStatusTextOr(String defaultDomain) {
    // getStatusText is evaluated twice here, each time parsing the expiry again.
    return getStatusText() != null ? getStatusText() : getPropertiesSummaryOr(defaultDomain);
  }

  public boolean isDeactivated(){
    return deactivated;
  }

  public String getStatusText() {
    if (status == null) return null;

    if (status.getUntil() != null) {
      long dateStringToTimeStamp = 0;
      SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
      simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
      try {
        dateStringToTimeStamp = simpleDateFormat.parse(status.getUntil()).getTime();
      } catch (ParseException e) {
        Log.d("Contact Info", "ParseException :" + e.toString());
      }

      if (DateTime.now().getMillis() > dateStringToTimeStamp) {

        return null;

      }

    }

    // The result is the emoji, two spaces, then the status text.
    return getStatusEmoji() + "  " + status.getText();
  }

  public String getDisplayAddress() { return displayAddress; }

  /** @return The human-oriented version of the address, or the address if there isn't one. */
  public String getDisplayAddressOrAddress() {
    // An empty display address counts as absent.
    return (displayAddress == null || ("").equals(displayAddress)) ? address : displayAddress;
  }

  public String getDisplayAddressOr(String fallback) {
    // The fallback is passed on as the default domain to getLabelWithStatus, so it yields the
    // domain-based label with any status text, not the fallback string itself.
    return (displayAddress == null || ("").equals(displayAddress)) ? getLabelWithStatus(fallback) : displayAddress;
  }

  public boolean matchesDomain(String domain) {
    return domain.equalsIgnoreCase(getDomain());
  }

  public String getStatusEmoji() {
    // Requires a non-null status; a null emoji is replaced by the fixed code point 0x26F5.
    String emoji = status.getEmoji();
    if (status.getEmoji() == null)
      return  new String(Character.toChars(0x26F5));
    return emoji;
  }

  public String getShortName() {
    // Requires a non-empty last name, because charAt(0) throws on "".
    return getFirstName() + " " + getLastName().charAt(0);
  }

  public String getStatusJson(){
    Gson gson = new Gson();
    // Gson writes a null status as the text "null", which statusFromJson reads back as null, so a
    // contact without a status round-trips.
    return gson.toJson(status);
  }

  public long getCreatedAt() {
    return createdAt;
  }

  public Long getTimestamp() {
    return timestamp;
  }

  public void setTimestamp(long timestamp){
    this.timestamp = timestamp;
  }

  public double getRelevanceScore() {
    return relevanceScore;
  }

  public long getRank() {
    return rank;
  }

  @Override public int describeContents() {
    return 0;
  }

  @Override public void writeToParcel(Parcel dest, int flags) {
    // Must write in exactly the order the Parcel constructor reads. Booleans go as single bytes.
    // Index, organizations, properties, search highlights, display address, position, timestamp
    // and the lazy caches are not written, and the caches are rebuilt on demand.
    dest.writeLong(identifier);
    dest.writeString(address);
    dest.writeString(domain);
    dest.writeString(firstName);
    dest.writeString(lastName);
    dest.writeLong(createdAt);
    dest.writeLong(rank);
    dest.writeByte((byte) (verified ? 1 : 0));
    dest.writeByte((byte) (deactivated ? 1 : 0));
    dest.writeDouble(relevanceScore);
    dest.writeString(notificationMethod);
    dest.writeString(avatarUrl);
    dest.writeString(visibility);
    dest.writeByte((byte) (personal ? 1 : 0));
    dest.writeString(phoneNumber);
    dest.writeByte((byte) (muted ? 1 : 0));
    dest.writeString(nickname);
    dest.writeString(propertiesSummary);
    dest.writeByte((byte) (bot ? 1 : 0));
    dest.writeLong(botId);
    dest.writeString(getStatusJson());
  }

  /**
   * Reads fields back in writeToParcel order. Fields absent from the parcel keep Java defaults,
   * except index, which is set to 0 explicitly.
   */
  private Contact(Parcel in) {
    identifier = in.readLong();
    address = in.readString();
    domain = in.readString();
    firstName = in.readString();
    lastName = in.readString();
    createdAt = in.readLong();
    rank = in.readLong();
    verified = in.readByte() != 0;
    deactivated = in.readByte() != 0;
    relevanceScore = in.readDouble();
    index = 0;
    notificationMethod = in.readString();
    avatarUrl = in.readString();
    visibility = in.readString();
    personal = in.readByte() != 0;
    phoneNumber = in.readString();
    muted = in.readByte() != 0;
    nickname = in.readString();
    propertiesSummary = in.readString();
    bot = in.readByte() != 0;
    botId = in.readLong();
    status = statusFromJson(in.readString());
  }

  public static final Creator<Contact> CREATOR = new Creator<Contact>() {
    @Override public Contact createFromParcel(Parcel in) {
      return new Contact(in);
    }

    @Override public Contact[] newArray(int size) {
      return new Contact[size];
    }
  };

  public static void setDisplayFormats(String[] displayFormats) {
    // Rejects any array whose length is not five. The change is global and affects every later
    // joinNames call.
    Preconditions.checkArgument(displayFormats.length == 5);
    DISPLAY_FORMATS = displayFormats;
  }
  public static Status statusFromJson(String statusJson) {
    Gson gson = new Gson();
    return gson.fromJson(statusJson, Status.class);
  }
  public static String normalizeAddress(String src) {
    return src == null ? null : src.toLowerCase().trim();
  }

  public static ContactBuilder newBuilder(String address) {
    // A null address becomes "", which later gives a null domain and an empty local part.
    return new ContactBuilder(StringUtils.nullToEmpty(address));
  }

  public static Contact fromTalker(Talker talker) {
    return builderFrom(talker).build();
  }

  @Override public String getAvatarUrl() {
    return avatarUrl;
  }

  @Override public Object getAvatarHandler() {
    return asAvatar();
  }

  @Override public long getAvatarHash() {
    // Falls back from id to creation time to the address hash, skipping zeros. Contacts from
    // builderFrom have id 0, so they use createdAt.
    long avatarHash = getId();
    if (avatarHash == 0) avatarHash = getCreatedAt();
    if (avatarHash == 0) avatarHash = getAddress().hashCode();
    return avatarHash;
  }

  public Avatar asAvatar() {
    return this;
  }

  public String getAddress() {
    return address;
  }

  public String getDomain() {
    return domain;
  }

  /**
   * @return The portion of the email address before the '@', if any.
   */
  public String getLocalPart() {
    String address = this.address;
    final int endIndex = address.indexOf('@');
    return endIndex > 0 ? address.substring(0, endIndex) : "";
  }

  /**
   * @return The initials of the first and last names, guessed from the local part if those are not set.
   */
  @Override public String getInitials() {
    // If both stripped initials are empty, the raw first characters are tried next, so a first
    // name "#1" yields "#". Only after that are the local-part initials used.
    String initials = getFirstInitial() + getLastInitial();
    if (initials.isEmpty()) {
      initials = firstCharOf(firstName).toUpperCase() + firstCharOf(lastName).toUpperCase();
      if (initials.isEmpty()) initials = getLocalInitials();
    }
    return initials;
  }

  /** @return This Contact's first Initial, or the empty string. See also {@link #getInitials()}. */
  public String getFirstInitial() {
    return initialOf(firstName);
  }

  public long getId() {
    return identifier;
  }

  @Override public String getDisplayName() {
    String fullName = getFullName();
    return fullName.isEmpty() ? address : fullName;
  }

  public String getFullName() {
    // Empty whenever the first name is empty, even if a last name exists, so getDisplayName then
    // shows the address.
    return firstName.isEmpty() ? "" : (firstName + " " + lastName).trim();
  }

  public String getLastFirstInitials() {
    if (lastFirstInitials == null) {
      lastFirstInitials = firstCharOf(getLastFirstEmail()).toUpperCase();
    }
    return lastFirstInitials;
  }

  public String getFirstLastEmail() {
    if (firstLastEmail == null) {
      firstLastEmail = joinNonEmpty(firstName, lastName, getLocalPart()) + "@" + getDomain();
    }
    return firstLastEmail;
  }

  /** @return This Contact's last Initial, or the empty string. See also {@link #getInitials()}. */
  public String getLastInitial() {
    return initialOf(lastName);
  }

  public void setPosition(int position){
    this.position = position;
  }

  /** @return The full name, if any, followed by the address in angle brackets. */
  @Override public String toString() {
    StringBuilder res = new StringBuilder();
    String fullName = getFullName();
    if (!StringUtils.isEmpty(fullName)) res.append(fullName);
    return res.append("<").append(address).append(">").toString();
  }

  /**
   * Returns the last name, first name and local part joined, followed by '@' and the domain.
   */
  public String getLastFirstEmail() {
    if (lastFirstEmail == null) {
      lastFirstEmail = joinNonEmpty(lastName, firstName, getLocalPart()) + "@" + getDomain();
    }
    return lastFirstEmail;
  }

  /**
   * @param vals Values to join, with whitespace, normalized.
   * @return The non-empty values space-delimited, lower-cased and without diacritics if that
   *         leaves anything, otherwise as joined.
   */
  private static String joinNonEmpty(String... vals) {
    // Null and empty values are skipped and the rest joined with single spaces, so ("Ann", "",
    // "ann.lee") becomes "ann ann.lee". Whitespace runs inside a value collapse to one space. If
    // stripping diacritics leaves nothing, the raw joined text is returned without that collapse.
    if ((vals == null) || (vals.length == 0)) return "";
    final StringBuilder sb = new StringBuilder();
    for (final String val : vals) {
      if ((val == null) || (val.length() <= 0)) continue;
      if (sb.length() > 0) sb.append((char) 0x20);
      sb.append(val);
    }
    String joined = WHITESPACE_PATTERN.matcher(sb).replaceAll(" ");

    return StringUtils.isEmpty(joined = stripDiacritics(joined)) ? sb.toString() : joined;
  }

  /**
   * Mutable and reusable: build reads the fields as they are at that moment, and lists are kept by
   * reference, not copied.
   */
  public static final class ContactBuilder {

    private long id;
    private String address;
    private String firstName;
    private String lastName;
    private long createdAt;
    private long rank;
    private boolean verified;
    private boolean deactivated;
    private double relevanceScore;

    private int index = 0;
    private String notificationMethod;

    public String avatarUrl;
    private String visibility;
    private boolean personal;
    private String phoneNumber;
    private boolean bot;
    private String nickname;
    private String propertiesSummary;
    private List<Organization> organizations;
    private List<Properties> properties;
    private SearchHighlights searchHighlights;
    private boolean muted;
    private String displayAddress;
    private long botId;

    private Status status;

    public ContactBuilder(String address) {
      this.address = address;
    }

    public ContactBuilder setCreatedAt(Long createdAt) {
      // A null Long is stored as 0.
      this.createdAt = createdAt == null ? 0 : createdAt;
      return this;
    }

    public ContactBuilder setId(long id){
      this.id = id;
      return this;
    }

    public ContactBuilder setCreatedAt(long createdAt) {
      this.createdAt = createdAt;
      return this;
    }

    public ContactBuilder setAddress(String address) {
      this.address = address;
      return this;
    }

    public ContactBuilder setFirstName(String firstName) {
      // Null stays null, which the Contact constructor then turns into ""; other values are
      // trimmed. setLastName works the same way.
      this.firstName = firstName;
      if(firstName != null){
        this.firstName = firstName.trim();
      }
      return this;
    }

    public ContactBuilder setLastName(String lastName) {
      this.lastName = lastName;
      if(lastName != null){
        this.lastName = lastName.trim();
      }
      return this;
    }

    public ContactBuilder setNotificationMethod(String notificationMethod) {
      this.notificationMethod = notificationMethod;
      return this;
    }

    public ContactBuilder setPhoneNumber(String phoneNumber) {
      this.phoneNumber = phoneNumber;
      return this;
    }

    public ContactBuilder setPropertiesSummary(String propertiesSummary) {
      this.propertiesSummary = propertiesSummary;
      return this;
    }

    public ContactBuilder setPersonal(boolean personal) {
      this.personal = personal;
      return this;
    }

    public ContactBuilder setDeactivated(boolean deactivated){
      this.deactivated = deactivated;
      return this;
    }

    public ContactBuilder setRank(long rank) {
      this.rank = rank;
      return this;
    }

    public ContactBuilder setPersonalBoxed(Boolean personal){
      this.personal = (personal == null) ? false : personal;
      return this;
    }

    public ContactBuilder setDeactivatedBoxed(Boolean deactivated){
      this.deactivated = (deactivated == null) ? false : deactivated;
      return this;
    }

    public ContactBuilder setStatusJson(String statusJson){
      // A null or empty string clears the status instead of parsing.
      if(statusJson == null || statusJson.isEmpty()){
        status = null;
        return this;
      }
      this.status = statusFromJson(statusJson);
      return this;
    }

    public ContactBuilder setCreatedAtFromDateTime(DateTime createdAt) {
      if (createdAt != null) {
        // Despite the name, this sets rank, not createdAt; a null time stores 0.
        setRank(createdAt.getMillis());
      } else {
        setRank(0L);
      }
      return this;
    }

    public ContactBuilder setVerified(boolean verified) {
      this.verified = verified;
      return this;
    }

    public ContactBuilder setRelevanceScore(double relevanceScore) {
      this.relevanceScore = relevanceScore;
      return this;
    }

    public ContactBuilder setProperties(List<Properties> properties){
      this.properties = properties;
      return this;
    }

    public ContactBuilder setNickname(String nickname) {
      this.nickname = nickname;
      return this;
    }

    public ContactBuilder setVisibility(String visibility) {
      this.visibility = visibility;
      return this;
    }

    public ContactBuilder setVerifiedBoxed(Boolean verified) {
      // The boxed setters map null to false or 0.
      this.verified = verified == null ? false : verified;
      return this;
    }

    public ContactBuilder setRelevanceScoreBoxed(Double relevanceScore) {
      this.relevanceScore = relevanceScore == null ? 0 : relevanceScore;
      return this;
    }

    public ContactBuilder setDisplayAddress(String displayAddress) {
      this.displayAddress = displayAddress;
      return this;
    }

    public ContactBuilder setAvatarUrl(String avatarUrl) {
      this.avatarUrl = avatarUrl;
      return this;
    }

    public ContactBuilder setMutedBoxed(Boolean muted) {
      this.muted = muted == null ? false : muted;
      return this;
    }

    public ContactBuilder setOrganizations(List<Organization> organizations) {
      this.organizations = organizations;
      return this;
    }

    public ContactBuilder setSearchHighlights(SearchHighlights searchHighlights) {
      this.searchHighlights = searchHighlights;
      return this;
    }

    public ContactBuilder setBot(boolean bot){
      this.bot = bot;
      return this;
    }

    public ContactBuilder setBotId(long botId){
      this.botId = botId;
      return this;
    }

    public ContactBuilder setStatus(Status status){
      this.status = status;
      return this;
    }

    public Contact build() {
      return new Contact(this);
    }
  }

  public static ContactBuilder builderFrom(Talker talker) {
    // createdAt is filled from the talker's id and rank from its timestamp. The builder's id is
    // never set, so getId() on the result is 0. Null boxed flags and a null bot id become false
    // and 0.
    ContactBuilder contactBuilder = new ContactBuilder(talker.getAddress());
    contactBuilder.setFirstName(talker.getFirstName());
    contactBuilder.setLastName(talker.getLastName());
    contactBuilder.setCreatedAt(talker.getId());
    contactBuilder.setCreatedAtFromDateTime(talker.getTimestamp());
    contactBuilder.setVerifiedBoxed(talker.getVerified());
    contactBuilder.setDeactivatedBoxed(talker.getDeactivated());
    contactBuilder.setRelevanceScoreBoxed(talker.getRelevanceScore());
    contactBuilder.setNotificationMethod(talker.getNotificationMethod());
    contactBuilder.setAvatarUrl(talker.getAvatarUrl());
    contactBuilder.setVisibility(talker.getVisibility());
    contactBuilder.setPersonalBoxed(talker.getPersonalAddress());
    contactBuilder.setPhoneNumber(talker.getPhoneNumber());
    contactBuilder.setMutedBoxed(talker.getMuted());
    contactBuilder.setPropertiesSummary(talker.getPropertiesSummary());
    contactBuilder.setOrganizations(talker.getOrganizations());
    contactBuilder.setProperties(talker.getProperties());
    contactBuilder.setSearchHighlights(talker.getSearchHighlights());
    contactBuilder.setBot(talker.getBot() == null ? false : talker.getBot());
    contactBuilder.setBotId(talker.getBotId() == null ? 0 : talker.getBotId());
    contactBuilder.setStatus(talker.getStatus());
    contactBuilder.setDisplayAddress(talker.getDisplayAddress());
    return contactBuilder;
  }

  public static final Comparator<? super Contact> SORT_ORDER =
      new Comparator<Contact>() {

        @Override public int compare(Contact lhs, Contact rhs) {
          // Compares only rank, so contacts with equal rank tie whatever their other fields are.
          return ArrayUtils.compare(lhs.getRank(), rhs.getRank());
        }
      };

  public String getNickname(){
    // An empty or null nickname falls back to the display name.
    return StringUtils.isEmpty(nickname) ? getDisplayName() : nickname;
  }

  public boolean validContact() {
    // Requires the address to match the email pattern and the derived first-last strings to be
    // non-empty. Calling it also fills the firstLastEmail and firstLastInitials caches.
    if(!isValidEmail(address) || StringUtils.isEmpty(getFirstLastEmail()) || StringUtils.isEmpty(getFirstLastInitials())) {
      return false;
    }

    return true;
  }
}
