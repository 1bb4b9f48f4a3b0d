// Stand-in for the ad SDK's AdRequest (the SDK is not served): an empty request.
package com.google.android.gms.ads

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}
