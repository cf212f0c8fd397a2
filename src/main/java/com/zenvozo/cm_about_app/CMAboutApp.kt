package com.zenvozo.cm_about_app

import android.widget.ImageView
import android.widget.TextView

/**
 * Holds the configuration of an About screen and applies it to an AboutActivity's views in setup.
 * Each optional section drives its views: when a section is null, its views are hidden through
 * setVisible; otherwise they are shown and filled with the section's text or image. The shared
 * instance must be assigned before it is read, because reading an unassigned lateinit throws.
 */
data class CMAboutApp(val descriptionRID: Int?,
                      val builderBuy: CarryMapBuilderBuy?,
                      val logo: Logo,
                      val contactDevelopers: ContactDevelopers?,
                      val privacyPolicy: PrivacyPolicy?,
                      val developerLogo: DeveloperLogo?) {

    companion object {
        lateinit var shared: CMAboutApp
    }

    data class CarryMapBuilderBuy(val title: String, val url: String)
    data class Logo(val imageRID: Int, val url: String)
    data class ContactDevelopers(val email: String)
    data class PrivacyPolicy(val url: String)
    data class DeveloperLogo(val imageRID: Int, val poweredBy: String, val url: String)

    fun setup(act: AboutActivity) {

        /**
         * With no description resource, the text view keeps whatever text its layout gives it.
         */
        descriptionRID?.let {
            act.findViewById<TextView>(R.id.act_about_version_website_info).setText(it)
        }

        /**
         * The logo is the only required section, so its image is set unconditionally.
         */
        act.findViewById<ImageView>(R.id.act_about_carrymap_logo).setImageResource(logo.imageRID)

        setVisible(act, R.id.act_about_buy_carrymap, builderBuy != null)
        builderBuy?.let {
            act.findViewById<TextView>(R.id.act_about_buy_carrymap).setText(it.title)
        }

        setVisible(act, R.id.act_about_contact_developer, contactDevelopers != null)
        setVisible(act, R.id.act_about_privacy_policy, privacyPolicy != null)
        /**
         * Hiding the parent removes the logo and the powered-by label together.
         */
        setVisible(act, R.id.act_about_developer_logo_parent, developerLogo != null)
        developerLogo?.let {
            act.findViewById<ImageView>(R.id.act_about_developer_logo).setImageResource(it.imageRID)
            act.findViewById<TextView>(R.id.act_about_powered).setText(it.poweredBy)
            // An empty poweredBy hides only that label and leaves the developer logo visible.
            setVisible(act, R.id.act_about_powered, it.poweredBy.isNotEmpty())
        }
    }
}
