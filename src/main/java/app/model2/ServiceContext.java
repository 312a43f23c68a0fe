/*
 * Holds a record linked to a conversation, such as a work order or account from an external
 * service, as a Parcelable value. It is built either from an API ConversationContext through the
 * nested Builder or from a Parcel, with writeToParcel and the Parcel constructor using the same
 * field order. getIconResId maps the resource kind, and for work orders the provider's display
 * name from getProviderDisplayName, to a drawable id.
 */
package app.model2;

import android.os.Parcel;
import android.os.Parcelable;

import com.prividor.android.R;
import com.prividor.android.api.ConversationContext;

public class ServiceContext
    implements Parcelable {

  /**
   * Copies Builder fields without validation. The two display-name fields still get their initial
   * values, because field initializers run in every constructor.
   */
  public ServiceContext(final Builder builder) {
    id = builder.id;
    externalId = builder.externalId;
    provider = builder.provider;
    resource = builder.resource;
    name = builder.name;
    description = builder.description;
    url = builder.url;
  }

  private long id;
  private String externalId;
  private String provider;       // "smax" or "sfdc"
  private String resource;
  private String name;
  private String description;
  private String url;

  /**
   * These are matched by getIconResId against getProviderDisplayName's result, so the two methods
   * must use the same strings.
   */
  private String serviceMaxName = "ServiceMax";
  private String salesforceName = "Salesforce";

  /**
   * Reads in the same order writeToParcel writes. The display-name fields are not parcelled and
   * come from their initializers.
   */
  public ServiceContext(Parcel p) {
    this.id = p.readLong();
    this.externalId = p.readString();
    this.provider = p.readString();
    this.resource = p.readString();
    this.name = p.readString();
    this.description = p.readString();
    this.url = p.readString();
  }

  public static ServiceContext fromConversationContext(final ConversationContext source) {
    ServiceContext.Builder builder = ServiceContext.newBuilder();
    builder.setId(source.getId());
    builder.setExternalId(source.getExternalId());
    builder.setProvider(source.getProvider());
    builder.setResource(source.getResource());
    builder.setName(source.getName());
    builder.setDescription(source.getDescription());
    builder.setUrl(source.getUrl());
    return builder.build();
  }

  public static Builder newBuilder() {
    return new Builder();
  }

  public String getExternalId() {
    return externalId;
  }

  /**
   * Returns 0 when the resource is null, or for a "workorder" whose provider is neither "smax" nor
   * "sfdc". Unrecognised resources fall back to ic_orders. Case labels are exact and
   * case-sensitive.
   */
  public int getIconResId() {
    int iconResId = 0;
    if(getResource()==null){
      return iconResId;
    }

    switch (getResource()) {
      case "sfworkorder":
        iconResId = R.drawable.smax_work_order;
        break;
      case "workorder":
        // Example: provider "SFDC" maps to "Salesforce", which picks sfdc_work_order. Because this
        // calls getProviderDisplayName, a non-null provider is required here.
        iconResId = getProviderDisplayName().equalsIgnoreCase(serviceMaxName)
            ? R.drawable.smax_work_order
            : (getProviderDisplayName().equalsIgnoreCase(salesforceName)
            ? R.drawable.sfdc_work_order
            : 0);
        break;
      case "installedproduct":
        iconResId = R.drawable.installed_product_smax;
        break;
      case "location":
        iconResId = R.drawable.ic_location;
        break;
      case "account":
        iconResId = R.drawable.account_sfdc;
        break;
      case "opportunity":
        iconResId = R.drawable.opportunity_sfdc;
        break;
      case "case":
        iconResId = R.drawable.case_sfdc;
        break;
      case "contact":
        iconResId = R.drawable.contact_sfdc;
        break;
      case "lead":
        iconResId = R.drawable.lead_sfdc;
        break;
      default:
        iconResId = R.drawable.ic_orders;
    }
    return iconResId;
  }

    public String getName() {
    return name;
  }

  public String getProvider() {
    return provider;
  }

  /**
   * Precondition: provider is non-null. The match ignores case, and any other provider yields an
   * empty string.
   */
  public String getProviderDisplayName() {
    String displayName = "";
    if (getProvider().equalsIgnoreCase("smax")) {
      displayName = serviceMaxName;
    } else if(getProvider().equalsIgnoreCase("sfdc")) {
      displayName = salesforceName;
    }
    return displayName;
  }

  public String getResource() {
    return resource;
  }

  public String getUrl() {
    return url;
  }

  @Override
  public String toString() {
    StringBuilder s = new StringBuilder();
    s.append("Context{");
    s.append("\n").append("id=").append(id);
    s.append("\n").append("externalId=").append(externalId);
    s.append("\n").append("provider=").append(provider);
    s.append("\n").append("resource=").append(resource);
    s.append("\n").append("name=").append(name);
    s.append("\n").append("description=").append(description);
    s.append("\n").append("url=").append(url);
    s.append("}");
    return s.toString();
  }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Any field added here must be read at the same position in the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(externalId);
        dest.writeString(provider);
        dest.writeString(resource);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeString(url);

    }

    public static final Creator<ServiceContext> CREATOR = new Creator<ServiceContext>() {
        @Override
        public ServiceContext createFromParcel(Parcel source) { return new ServiceContext(source);}

        @Override
        public ServiceContext[] newArray(int size) {return new ServiceContext[size];}
    };


    /**
     * Fields default to 0 or null, and build passes them to the constructor unchanged.
     */
    public static final class Builder {

    private long id;
    private String externalId;
    private String provider;
    private String resource;
    private String name;
    private String description;
    private String url;
    
    public Builder() {
    }

    public Builder setId(long val) { id = val; return this; }
    public Builder setExternalId(String val) { externalId = val; return this; }

    public Builder setName(String val) { name = val; return this; }

    public Builder setProvider(String val) { provider = val; return this; }

    public Builder setResource(String val) { resource = val; return this; }

    public Builder setDescription(String val) { description = val; return this; }

    public Builder setUrl(String val) { url = val; return this; }

    public ServiceContext build() { return new ServiceContext(this); }
  }
}
