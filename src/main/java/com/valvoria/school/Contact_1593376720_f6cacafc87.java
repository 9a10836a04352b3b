/*
 * Shows a contact screen filled from string resources: a title, up to four phone numbers, an
 * email, a website, an address and a description. Throughout, an empty string means the item is
 * absent. onCreate shows the row of each present item, wires its click to a ContactIntents helper,
 * and shows a separator only where items exist on both sides of it. The toolbar colour later tints
 * the row icons. The add-contact menu item gathers the same resources into a contacts insert
 * intent.
 */
package com.valvoria.school;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Html;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

public class Contact_1593376720_f6cacafc87 extends AndromoActivity {
	/**
	 * Stays at -1 until onCreate resolves it through ActivityUtils.
	 */
	int classIndex = -1;
	/**
	 * Static, so every instance shares one checker for isParentReachable.
	 */
	private static AndromoActivity.ParentReachability reachabilityChecker = new AndromoActivity.ParentReachability();
	
	private int savedIndex = -1;
	private MenuItem addContactItem;
	
	/**
	 * Gives the phone extra key to use after the one passed in. It starts from "" and feeds each
	 * result back, running phone, secondary_phone, tertiary_phone and then staying at
	 * tertiary_phone. It moves in step with nextPhoneTypeKey.
	 */
	private static String nextPhoneKey(String phoneKey) {
		if (phoneKey.equals("")) {
			return "phone";
		} else if (phoneKey.equals("phone")) {
			return "secondary_phone";
		} else if (phoneKey.equals("secondary_phone")) {
			return "tertiary_phone";
		} else {
			return "tertiary_phone";
		}
	}
	
	/**
	 * Gives the type key paired with each key from nextPhoneKey, following the same order and
	 * capping at the third.
	 */
	private static String nextPhoneTypeKey(String phoneTypeKey) {
		if (phoneTypeKey.equals("")) {
			return "phone_type";
		} else if (phoneTypeKey.equals("phone_type")) {
			return "secondary_phone_type";
		} else if (phoneTypeKey.equals("secondary_phone_type")) {
			return "tertiary_phone_type";
		} else {
			return "tertiary_phone_type";
		}
	}
	
	/**
	 * Compares a phone label with the localized label strings to find a type constant. The fax
	 * label maps to work fax, and an empty label defaults to work. Any other text returns 0, which
	 * the caller reads as "put the label text instead".
	 */
	private int phoneTypeCode(String phoneTypeDesc) {
		if (phoneTypeDesc.equals(getString(R.string.contact_us_phone_label_work))) {
			return ContactsContract.CommonDataKinds.Phone.TYPE_WORK;
		} else if (phoneTypeDesc.equals(getString(R.string.contact_us_phone_label_home))) {
			return ContactsContract.CommonDataKinds.Phone.TYPE_HOME;
		} else if (phoneTypeDesc.equals(getString(R.string.contact_us_phone_label_mobile))) {
			return ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
		} else if (phoneTypeDesc.equals(getString(R.string.contact_us_phone_label_fax))) {
			return ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK;
		} else if (phoneTypeDesc.equals("")) {
			return ContactsContract.CommonDataKinds.Phone.TYPE_WORK;
		} else {
			return 0;
		}
	}
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// -1 marks the class index as not resolved yet.
		if (this.classIndex == -1) {
			this.classIndex = ActivityUtils.getClassIndex(this);
		}
		
		// Set the toolbar title
        setToolbarTitle(R.string.Contact_1593376720_f6cacafc87_activity_title);
		
		// Set the text fields
		String title = getString(R.string.Contact_1593376720_f6cacafc87_title);
		// The title view is filled and made visible only when the title resource is non-empty.
		if (!title.equals("")) {
			TextView titleView = findViewById(R.id.title);
			if (titleView != null) {
				titleView.setText(title);
				titleView.setVisibility(View.VISIBLE);
			}
		}
		
		// These values are final so the click listeners below can capture them. The have flags
		// decide which rows, separators and description divider appear.
		final String phone1       = getString(R.string.Contact_1593376720_f6cacafc87_phone1);
		boolean havePhone1        = !phone1.equals("");
		final String phone2       = getString(R.string.Contact_1593376720_f6cacafc87_phone2);
		boolean havePhone2        = !phone2.equals("");
		final String phone3       = getString(R.string.Contact_1593376720_f6cacafc87_phone3);
		boolean havePhone3        = !phone3.equals("");
		final String phone4       = getString(R.string.Contact_1593376720_f6cacafc87_phone4);
		boolean havePhone4        = !phone4.equals("");
		final String email        = getString(R.string.Contact_1593376720_f6cacafc87_email);
		boolean haveEmail         = !email.equals("");
		final String websiteUrl   = getString(R.string.Contact_1593376720_f6cacafc87_website_url);
		boolean haveWebsiteUrl    = !websiteUrl.equals("");
		final String addressText  = getString(R.string.Contact_1593376720_f6cacafc87_address_text);
		boolean haveAddressText   = !addressText.equals("");
		final String description  = getString(R.string.Contact_1593376720_f6cacafc87_description);
		boolean haveDescription   = !description.equals("");
		
		if (havePhone1) {
			RelativeLayout phone1Layout = findViewById(R.id.phone1Layout);
			TextView phone1View         = findViewById(R.id.phone1);
			TextView phone1LabelView    = findViewById(R.id.phone1Label);
	        findViewById(R.id.phone1Icon);
			// Every view lookup is null-checked, so a layout without a row leaves that item
			// undisplayed instead of crashing.
			if (phone1Layout != null) {
				phone1Layout.setVisibility(View.VISIBLE);
				if (phone1View != null) {
					phone1View.setText(phone1);
				}
				String phone1Label = getString(R.string.Contact_1593376720_f6cacafc87_phone1_label);
				if (phone1LabelView != null) {
					phone1LabelView.setText(phone1Label);
				}
				phone1Layout.setOnClickListener(new View.OnClickListener() {
					@Override
					public final void onClick(View v) {
						ContactIntents.dialPhone(Contact_1593376720_f6cacafc87.this, phone1);
					}
				});
			}
		}
		
		if (havePhone2) {
			RelativeLayout phone2Layout = findViewById(R.id.phone2Layout);
			TextView phone2View         = findViewById(R.id.phone2);
			TextView phone2LabelView    = findViewById(R.id.phone2Label);
	        ImageView phone2Icon        = findViewById(R.id.phone2Icon);
			if (phone2Layout != null) {
				phone2Layout.setVisibility(View.VISIBLE);
				if (phone2View != null) {
					phone2View.setText(phone2);
				}
				String phone2Label = getString(R.string.Contact_1593376720_f6cacafc87_phone2_label);
				if (phone2LabelView != null) {
					phone2LabelView.setText(phone2Label);
				}
				// Phone 2's icon is made visible only when phone 1 is absent.
				if (phone2Icon != null && !havePhone1) {
					phone2Icon.setVisibility(View.VISIBLE);
				}
				phone2Layout.setOnClickListener(new View.OnClickListener() {
					@Override
					public final void onClick(View v) {
						ContactIntents.dialPhone(Contact_1593376720_f6cacafc87.this, phone2);
					}
				});
			}
		}
		
		if (havePhone3) {
			RelativeLayout phone3Layout = findViewById(R.id.phone3Layout);
			TextView phone3View         = findViewById(R.id.phone3);
			TextView phone3LabelView    = findViewById(R.id.phone3Label);
	        ImageView phone3Icon        = findViewById(R.id.phone3Icon);
			if (phone3Layout != null) {
				phone3Layout.setVisibility(View.VISIBLE);
				if (phone3View != null) {
					phone3View.setText(phone3);
				}
				String phone3Label = getString(R.string.Contact_1593376720_f6cacafc87_phone3_label);
				if (phone3LabelView != null) {
					phone3LabelView.setText(phone3Label);
				}
				// Shown only when phones 1 and 2 are both absent.
				if (phone3Icon != null && (!havePhone1 && !havePhone2)) {
					phone3Icon.setVisibility(View.VISIBLE);
				}
				phone3Layout.setOnClickListener(new View.OnClickListener() {
					@Override
					public final void onClick(View v) {
						ContactIntents.dialPhone(Contact_1593376720_f6cacafc87.this, phone3);
					}
				});
			}
		}
		
		if (havePhone4) {
			RelativeLayout phone4Layout = findViewById(R.id.phone4Layout);
			TextView phone4View         = findViewById(R.id.phone4);
			TextView phone4LabelView    = findViewById(R.id.phone4Label);
	        ImageView phone4Icon        = findViewById(R.id.phone4Icon);
			if (phone4Layout != null) {
				phone4Layout.setVisibility(View.VISIBLE);
				if (phone4View != null) {
					phone4View.setText(phone4);
				}
				String phone4Label = getString(R.string.Contact_1593376720_f6cacafc87_phone4_label);
				if (phone4LabelView != null) {
					phone4LabelView.setText(phone4Label);
				}
				// Shown only when no earlier phone exists. For example, if only phones 3 and 4 are
				// set, the icon appears on row 3 alone.
				if (phone4Icon != null && (!havePhone1 && !havePhone2 && !havePhone3)) {
					phone4Icon.setVisibility(View.VISIBLE);
				}
				phone4Layout.setOnClickListener(new View.OnClickListener() {
					@Override
					public final void onClick(View v) {
						ContactIntents.dialPhone(Contact_1593376720_f6cacafc87.this, phone4);
					}
				});
			}
		}
		
		// The phone separator appears only when at least one phone is above it and an email,
		// website or address is below it.
		if ((havePhone1 || havePhone2 || havePhone3 || havePhone4) && (haveEmail || haveWebsiteUrl || haveAddressText)) {
			View phoneSeparator = findViewById(R.id.phoneSeparator);
			if (phoneSeparator != null) {
				phoneSeparator.setVisibility(View.VISIBLE);
			}
		}
		
		if (haveEmail) {
			RelativeLayout emailLayout = findViewById(R.id.emailLayout);
			TextView emailView         = findViewById(R.id.email);
	        findViewById(R.id.emailIcon);
			if (emailLayout != null) {
				emailLayout.setVisibility(View.VISIBLE);
				if (emailView != null) {
					emailView.setText(email);
				}
				emailLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public final void onClick(View v) {
						ContactIntents.sendEmail(Contact_1593376720_f6cacafc87.this, email, "", "");
					}
				});
				// Separates email from whichever of website or address follows it.
				if (haveWebsiteUrl || haveAddressText) {
					View emailSeparator = findViewById(R.id.emailSeparator);
					if (emailSeparator != null) {
						emailSeparator.setVisibility(View.VISIBLE);
					}
				}
			}
		}
		
		if (haveWebsiteUrl) {
			RelativeLayout websiteLayout = findViewById(R.id.websiteLayout);
			TextView websiteView         = findViewById(R.id.website);
	        findViewById(R.id.websiteIcon);
			if (websiteLayout != null) {
				websiteLayout.setVisibility(View.VISIBLE);
				if (websiteView != null) {
					websiteView.setText(websiteUrl);
				}
				websiteLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public final void onClick(View v) {
						// If no app can open the link, a toast is shown instead of letting the
						// exception end the activity.
						try {
                            ContactIntents.openUrl(Contact_1593376720_f6cacafc87.this, websiteUrl);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(Contact_1593376720_f6cacafc87.this, R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
					}
				});
				// The website separator appears only when an address row follows.
				if (haveAddressText) {
					View websiteSeparator = findViewById(R.id.websiteSeparator);
					if (websiteSeparator != null) {
						websiteSeparator.setVisibility(View.VISIBLE);
					}
				}
			}
		}
		
		if (haveAddressText) {
			RelativeLayout addressLayout = findViewById(R.id.addressLayout);
			TextView addressView         = findViewById(R.id.addressText);
	        findViewById(R.id.addressIcon);
			if (addressLayout != null) {
				addressLayout.setVisibility(View.VISIBLE);
				if (addressView != null) {
					// The address resource is rendered as HTML.
					addressView.setText(Html.fromHtml(addressText));
				}
				// Coordinates are optional. When present, the map is opened on them instead of on
				// the address text.
				final String coordinates = getString(R.string.Contact_1593376720_f6cacafc87_address_coordinates);
				addressLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public final void onClick(View v) {
						// The map label is the title, or the plain text of the address when the
						// title is empty.
						String locationName = title;
						if (locationName.equals("")) locationName = Html.fromHtml(addressText).toString();
						
						if (!coordinates.equals("")) {
							ContactIntents.showMapCoordinates(Contact_1593376720_f6cacafc87.this, coordinates, locationName);
						} else {
							ContactIntents.showMapAddress(Contact_1593376720_f6cacafc87.this, Html.fromHtml(addressText).toString(), locationName);
						}
					}
				});
			}
		}
		
		if (haveDescription) {
			TextView descriptionView = findViewById(R.id.description);
			View descriptionSeparator = findViewById(R.id.descriptionSeparator);
			// The divider is shown only if some contact row sits above the description.
			if (havePhone1 || havePhone2 || havePhone3 || havePhone4 || haveEmail || haveWebsiteUrl || haveAddressText) {
				if (descriptionSeparator != null) {
					descriptionSeparator.setVisibility(View.VISIBLE);
				}
			}
			if (descriptionView != null) {
				descriptionView.setVisibility(View.VISIBLE);
				descriptionView.setText(Html.fromHtml(description));
			}
		}
			
		
		findViewById(R.id.contentAdLayout);
		// Ads load once the contact rows are set up. onDelayedAdLoad repeats the same load after
		// the base class calls it.
		ContentAds.load();
	}
	
	@Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        ContentAds.load();
    }
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Contact";
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Contact_1593376720_f6cacafc87_activity_title);
	}
	
    @Override
    protected boolean isParentReachable() {
    	// Delegates to the shared checker with this activity and a fixed key.
    	return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
    protected void setContentView() {
        // Every view id looked up in this class must exist in this layout.
        setContentView(R.layout.contact_us_main);
    }
    
	@Override
    protected void onToolbarSwatchReady(int titleBarColor, int titleTextColor) {
        // A colour of 0 leaves the icons as they are. Otherwise, SRC_IN keeps each icon's shape
        // but paints it in the toolbar colour.
        if (titleBarColor != 0) {
            ImageView phone1Icon = findViewById(R.id.phone1Icon);
            if (phone1Icon != null) {
                phone1Icon.setColorFilter(titleBarColor, PorterDuff.Mode.SRC_IN);
            }
            ImageView phone2Icon = findViewById(R.id.phone2Icon);
            if (phone2Icon != null) {
                phone2Icon.setColorFilter(titleBarColor, PorterDuff.Mode.SRC_IN);
            }
            ImageView phone3Icon = findViewById(R.id.phone3Icon);
            if (phone3Icon != null) {
                phone3Icon.setColorFilter(titleBarColor, PorterDuff.Mode.SRC_IN);
            }
            ImageView phone4Icon = findViewById(R.id.phone4Icon);
            if (phone4Icon != null) {
                phone4Icon.setColorFilter(titleBarColor, PorterDuff.Mode.SRC_IN);
            }
            ImageView emailIcon = findViewById(R.id.emailIcon);
            if (emailIcon != null) {
                emailIcon.setColorFilter(titleBarColor, PorterDuff.Mode.SRC_IN);
            }
            ImageView webIcon = findViewById(R.id.websiteIcon);
            if (webIcon != null) {
                webIcon.setColorFilter(titleBarColor, PorterDuff.Mode.SRC_IN);
            }
            ImageView addressIcon = findViewById(R.id.addressIcon);
            if (addressIcon != null) {
                addressIcon.setColorFilter(titleBarColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }
	
	@Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.contact_us_options_menu, menu);
        
        // Keeps a handle on the add-contact item after inflation.
        addContactItem = menu.findItem(R.id.add_contact);
        
		// Returns the base class result so its own menu handling still applies.
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onResume() {   
		super.onResume();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case R.id.add_contact:
			// The activity title is used as both the contact name and the company.
			String name  = getString(R.string.Contact_1593376720_f6cacafc87_activity_title);
			String phone1 = getString(R.string.Contact_1593376720_f6cacafc87_phone1);
			String phone1Label =
				getString(R.string.Contact_1593376720_f6cacafc87_phone1_label);
			String phone2 = getString(R.string.Contact_1593376720_f6cacafc87_phone2);
			String phone2Label =
				getString(R.string.Contact_1593376720_f6cacafc87_phone2_label);
			String phone3 = getString(R.string.Contact_1593376720_f6cacafc87_phone3);
			String phone3Label =
				getString(R.string.Contact_1593376720_f6cacafc87_phone3_label);
			String phone4 = getString(R.string.Contact_1593376720_f6cacafc87_phone4);
			String phone4Label =
				getString(R.string.Contact_1593376720_f6cacafc87_phone4_label);
			String email = getString(R.string.Contact_1593376720_f6cacafc87_email);
			String address =
				getString(R.string.Contact_1593376720_f6cacafc87_address_text);
			// Counts phones 1 to 3 as they are added. Phone 4 is added only when fewer than three
			// were used, so it takes the next free key; for example, with phones 1, 2 and 4 set,
			// phone 4 lands under tertiary_phone.
			int phoneCount = 0;
			String phoneKey = "";
			String phoneTypeKey = "";
			
			// ACTION_INSERT on the contacts URI opens an editor prefilled with the extras below.
			Intent contactIntent =
				new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
			
			if (!name.equals("")) {
				contactIntent.putExtra(ContactsContract.Intents.Insert.NAME, name);
				contactIntent.putExtra(ContactsContract.Intents.Insert.COMPANY, name);
			}
			if (!phone1.equals("")) {
				// Restarting from "" gives phone 1 the first key pair.
				phoneKey = nextPhoneKey("");
				phoneTypeKey = nextPhoneTypeKey("");
				contactIntent.putExtra(phoneKey, phone1);
				
				// If the label matches the label in the table of predefined types,
				// then put the integer constant. Otherwise, put the label text
				int phoneTypeCode = phoneTypeCode(phone1Label);
                if (phoneTypeCode != 0) {
                    contactIntent.putExtra(phoneTypeKey, phoneTypeCode);
                } else {
                	contactIntent.putExtra(phoneTypeKey, phone1Label);
				}
				
				phoneCount++;
			}
			if (!phone2.equals("")) {
				phoneKey = nextPhoneKey(phoneKey);
				phoneTypeKey = nextPhoneTypeKey(phoneTypeKey);
				contactIntent.putExtra(phoneKey, phone2);
				
				// If the label matches the label in the table of predefined types,
				// then put the integer constant. Otherwise, put the label text
				int phoneTypeCode = phoneTypeCode(phone2Label);
                if (phoneTypeCode != 0) {
                    contactIntent.putExtra(phoneTypeKey, phoneTypeCode);
                } else {
                	contactIntent.putExtra(phoneTypeKey, phone2Label);
                }
				
				phoneCount++;
			}
			if (!phone3.equals("")) {
				phoneKey = nextPhoneKey(phoneKey);
				phoneTypeKey = nextPhoneTypeKey(phoneTypeKey);
				contactIntent.putExtra(phoneKey, phone3);
				
				// If the label matches the label in the table of predefined types,
				// then put the integer constant. Otherwise, put the label text
				int phoneTypeCode = phoneTypeCode(phone3Label);
                if (phoneTypeCode != 0) {
                    contactIntent.putExtra(phoneTypeKey, phoneTypeCode);
                } else {
                	contactIntent.putExtra(phoneTypeKey, phone3Label);
                }
                
				phoneCount++;
			}
			// With phones 1 to 3 all present, phone 4 is left out of the contact.
			if (phoneCount < 3) {
				if (!phone4.equals("")) {
					phoneKey = nextPhoneKey(phoneKey);
					phoneTypeKey = nextPhoneTypeKey(phoneTypeKey);
					contactIntent.putExtra(phoneKey, phone4);
					
					// If the label matches the label in the table of predefined types,
					// then put the integer constant. Otherwise, put the label text
					int phoneTypeCode = phoneTypeCode(phone4Label);
	                if (phoneTypeCode != 0) {
	                    contactIntent.putExtra(phoneTypeKey, phoneTypeCode);
	                } else {
	                	contactIntent.putExtra(phoneTypeKey, phone4Label);
	                }
				}
			}
			if (!email.equals("")) {
                contactIntent.putExtra(ContactsContract.Intents.Insert.EMAIL, email);
            	// The email is always tagged as a work address.
            	contactIntent.putExtra(ContactsContract.Intents.Insert.EMAIL_TYPE,
            	                       ContactsContract.CommonDataKinds.Email.TYPE_WORK);
            }
			if (!address.equals("")) {
                // HTML markup is stripped so the contact gets plain address text.
                contactIntent.putExtra(ContactsContract.Intents.Insert.POSTAL, Html.fromHtml(address).toString());
            	contactIntent.putExtra(ContactsContract.Intents.Insert.POSTAL_TYPE,
            	                       ContactsContract.CommonDataKinds.Email.TYPE_WORK);
            }
			// Without a contacts app, a toast is shown instead of a crash.
			try {
				startActivity(contactIntent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, R.string.contacts_app_not_available, Toast.LENGTH_SHORT).show();
            }
		    // Returning true marks the item as handled.
		    return true;
			
		default:
			// Other menu items go to the base class.
			return super.onOptionsItemSelected(item);
        }
	}
}
