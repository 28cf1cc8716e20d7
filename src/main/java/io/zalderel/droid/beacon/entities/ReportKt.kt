/*
 * Maps report type strings to drawable resource ids, and Report.icon reads it after lowercasing
 * the type. Matching is exact, so every key must be lowercase and spelled exactly as the type
 * arrives, including spaces and punctuation. That is why variants like "geopolitical" and "geo
 * political" each need their own entry. Several synonyms share one drawable. Any type not listed
 * falls back to ic_notes, so the entries that map to ic_notes behave the same as if they were
 * missing.
 */
@file:JvmName("ReportKt")

package io.zalderel.droid.beacon.entities

import io.zalderel.droid.beacon.R

/**
 * A key containing uppercase letters could never match. If a key appears twice, mapOf keeps the
 * later value.
 */
internal val iconsByType: Map<String, Int> = mapOf(
    "crime" to R.drawable.ic_crime,
    "criminal" to R.drawable.ic_crime,
    "criminal activity" to R.drawable.ic_crime,
    "facility" to R.drawable.ic_infrastructure,
    "geopolitical" to R.drawable.ic_geopolitical,
    "geo political" to R.drawable.ic_geopolitical,
    "health concern" to R.drawable.ic_public_health,
    "hospital" to R.drawable.ic_hospital,
    "infrastructure" to R.drawable.ic_infrastructure,
    "medical facility" to R.drawable.ic_hospital,
    "natural disaster" to R.drawable.ic_natural_disaster,
    "notes" to R.drawable.ic_notes,
    "note" to R.drawable.ic_notes,
    "osac" to R.drawable.ic_osac,
    "other" to R.drawable.ic_other,
    "outbreak" to R.drawable.ic_geopolitical,
    "physical threat" to R.drawable.ic_physical_threat,
    "physical threats" to R.drawable.ic_physical_threat,
    "police" to R.drawable.ic_police,
    "police presence" to R.drawable.ic_police,
    "police station" to R.drawable.ic_police,
    "project" to R.drawable.ic_notes,
    "public health" to R.drawable.ic_public_health,
    "text" to R.drawable.ic_notes,
    "unsafe area" to R.drawable.ic_crime,
    "walmart offices" to R.drawable.ic_wallmart_office,
    "walmart retail" to R.drawable.ic_wallmart_store,
    "twitter" to R.drawable.ic_twitter,
    "crime and safety" to R.drawable.ic_crime,
    "geopolitical context/background" to R.drawable.ic_geopolitical,
    "war, terror, unrest" to R.drawable.ic_physical_threat,
    "transportation and infrastructure" to R.drawable.ic_construction,
    "transportation or infrastructure" to R.drawable.ic_construction,
    "weather or natural disaster" to R.drawable.ic_natural_disaster,
    "health and medical" to R.drawable.ic_hospital,
    "custom report or notes" to R.drawable.ic_notes,
    "riskline_1" to R.drawable.ic_riskline_political,
    "riskline_2" to R.drawable.ic_riskline_security,
    "riskline_3" to R.drawable.ic_riskline_protests,
    "riskline_4" to R.drawable.ic_riskline_crime,
    "riskline_5" to R.drawable.ic_riskline_disaster,
    "riskline_6" to R.drawable.ic_riskline_biohazard,
    "riskline_7" to R.drawable.ic_riskline_travel,
    "sigacts-2" to R.drawable.ic_crime,
    "sigacts-3" to R.drawable.ic_crime,
    "sigacts-19" to R.drawable.ic_crime,
    "sigacts-20" to R.drawable.ic_crime
)
