/* Stand-in for Firebase Dynamic Links (com.google.firebase.dynamiclinks); see FirebaseDynamicLinks. */
package com.google.firebase.dynamiclinks;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class DynamicLink {
    private final Uri mUri;

    private DynamicLink(Uri uri) {
        mUri = uri;
    }

    public Uri getUri() {
        return mUri;
    }

    public static final class AndroidParameters {
        private final String mPackageName;

        private AndroidParameters(String packageName) {
            mPackageName = packageName;
        }

        public static final class Builder {
            private final String mPackageName;

            public Builder(String packageName) {
                mPackageName = packageName;
            }

            public AndroidParameters build() {
                return new AndroidParameters(mPackageName);
            }
        }
    }

    public static final class IosParameters {
        private final String mBundleId;

        private IosParameters(String bundleId) {
            mBundleId = bundleId;
        }

        public static final class Builder {
            private final String mBundleId;

            public Builder(String bundleId) {
                mBundleId = bundleId;
            }

            public IosParameters build() {
                return new IosParameters(mBundleId);
            }
        }
    }

    public static final class SocialMetaTagParameters {
        private String mTitle;
        private String mDescription;
        private Uri mImageUrl;

        public static final class Builder {
            private final SocialMetaTagParameters mParameters = new SocialMetaTagParameters();

            public Builder setTitle(String title) {
                mParameters.mTitle = title;
                return this;
            }

            public Builder setDescription(String description) {
                mParameters.mDescription = description;
                return this;
            }

            public Builder setImageUrl(Uri imageUrl) {
                mParameters.mImageUrl = imageUrl;
                return this;
            }

            public SocialMetaTagParameters build() {
                return mParameters;
            }
        }
    }

    public static final class Builder {
        private Uri mLink;
        private String mDomainUriPrefix;
        private AndroidParameters mAndroidParameters;
        private IosParameters mIosParameters;
        private SocialMetaTagParameters mSocialMetaTagParameters;

        public Builder setLink(Uri link) {
            mLink = link;
            return this;
        }

        public Builder setDomainUriPrefix(String domainUriPrefix) {
            mDomainUriPrefix = domainUriPrefix;
            return this;
        }

        public Builder setAndroidParameters(AndroidParameters androidParameters) {
            mAndroidParameters = androidParameters;
            return this;
        }

        public Builder setIosParameters(IosParameters iosParameters) {
            mIosParameters = iosParameters;
            return this;
        }

        public Builder setSocialMetaTagParameters(SocialMetaTagParameters socialMetaTagParameters) {
            mSocialMetaTagParameters = socialMetaTagParameters;
            return this;
        }

        /**
         * The long link: the prefix with link, apn, ibi, st, sd and si query parameters.
         */
        public DynamicLink buildDynamicLink() {
            final Uri.Builder uri = Uri.parse(mDomainUriPrefix + "/").buildUpon();
            append(uri, "link", mLink);
            if (mAndroidParameters != null) {
                append(uri, "apn", mAndroidParameters.mPackageName);
            }
            if (mIosParameters != null) {
                append(uri, "ibi", mIosParameters.mBundleId);
            }
            if (mSocialMetaTagParameters != null) {
                append(uri, "st", mSocialMetaTagParameters.mTitle);
                append(uri, "sd", mSocialMetaTagParameters.mDescription);
                append(uri, "si", mSocialMetaTagParameters.mImageUrl);
            }
            return new DynamicLink(uri.build());
        }

        private static void append(Uri.Builder uri, String name, Object value) {
            if (value != null) {
                uri.appendQueryParameter(name, value.toString());
            }
        }

        /**
         * Shortening needs the Dynamic Links server, which can't be had: the task always fails.
         */
        public Task<ShortDynamicLink> buildShortDynamicLink(int suffix) {
            // The task has already failed, so failure listeners run with no network wait, whereas
            // the real call gives a short link when the service answers.
            return Tasks.forException(new Exception("The link shortening service is not available"));
        }
    }
}
