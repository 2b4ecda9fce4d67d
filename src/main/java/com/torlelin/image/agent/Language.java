/*
 * Enumerates languages, each constant carrying an English display name returned by getDisplayName;
 * some names qualify the script or variant, e.g. LANG_SRL is "Serbian (Latin)" and LANG_SRB
 * "Serbian (Cyrillic)".
 */
package com.torlelin.image.agent;

/**
 * Declaration order fixes ordinal() and the order of values(); inserting or moving a constant
 * shifts the ordinal of every later one, which matters wherever ordinals or positions are stored.
 */
public enum Language {
    /**
     * First group: Western European languages written in Latin script.
     */
    LANG_ENG("English"), LANG_GER("German"), LANG_FRE("French"), LANG_DUT("Dutch"), LANG_NOR("Norwegian"), LANG_SWE("Swedish"), LANG_FIN("Finnish"),
    LANG_DAN("Danish"), LANG_ICE("Icelandic"), LANG_POR("Portuguese"), LANG_SPA("Spanish"), LANG_CAT("Catalan"), LANG_GAL("Galician"), LANG_ITA("Italian"), LANG_MAL("Maltese"),
    LANG_GRE("Greek"),
    /**
     * Central and Eastern European languages in Latin script, together with Turkish, the Baltic
     * languages and Esperanto.
     */
    LANG_POL("Polish"), LANG_CZH("Czech"), LANG_SLK("Slovak"), LANG_HUN("Hungarian"), LANG_SLN("Slovenian"), LANG_CRO("Croatian"), LANG_ROM("Romanian"), LANG_ALB("Albanian"), LANG_TUR("Turkish"), LANG_EST(
            "Estonian"), LANG_LAT("Latvian"), LANG_LIT("Lithuanian"), LANG_ESP("Esperanto"), LANG_SRL("Serbian (Latin)"),
    /**
     * Cyrillic-script languages, most with the script named in the display name, followed by
     * Chechen and Kabardian.
     */
    LANG_SRB("Serbian (Cyrillic)"), LANG_MAC("Macedonian (Cyrillic)"), LANG_MOL("Moldavian (Cyrillic)"), LANG_BUL("Bulgarian (Cyrillic)"), LANG_BEL("Byelorussian (Cyrillic)"), LANG_UKR("Ukrainian (Cyrillic)"), LANG_RUS("Russian (Cyrillic)"), LANG_CHE("Chechen"), LANG_KAB("Kabardian"),
    /**
     * From here the remaining languages run mostly alphabetically by display name up to Zulu, then
     * five East and Southeast Asian languages close the list.
     */
    LANG_AFR("Afrikaans"), LANG_AYM("Aymara"), LANG_BAS("Basque"), LANG_BEM("Bemba"), LANG_BLA("Blackfoot"), LANG_BRE("Breton"), LANG_BRA("Portuguese (Brazilian)"), LANG_BUG("Bugotu"), LANG_CHA("Chamorro"), LANG_CHU("Chuana"), LANG_COR("Corsican"), LANG_CRW("Crow"), LANG_ESK(
            "Eskimo"), LANG_FAR("Faroese"),
    LANG_FIJ("Fijian"), LANG_FRI("Frisian"), LANG_FRU("Friulian"), LANG_GLI("Gaelic Irish"), LANG_GLS("Gaelic Scottish"), LANG_GAN("Ganda"), LANG_GUA("Guarani"), LANG_HAN("Hani"), LANG_HAW("Hawaiian"),
    LANG_IDO("Ido"), LANG_IND("Indonesian"), LANG_INT("Interlingua"), LANG_KAS("Kashubian"), LANG_KAW("Kawa"), LANG_KIK("Kikuyu"), LANG_KON("Kongo"), LANG_KPE("Kpelle"), LANG_KUR("Kurdish"), LANG_LTN(
            "Latin"), LANG_LUB("Luba"), LANG_LUX("Luxembourgian"), LANG_MLG("Malagasy"), LANG_MLY("Malay"), LANG_MLN("Malinke"), LANG_MAO("Maori"), LANG_MAY("Mayan"), LANG_MIA("Miao"), LANG_MIN(
            "Minankabaw"), LANG_MOH("Mohawk"), LANG_NAH("Nahuatl"), LANG_NYA("Nyanja"), LANG_OCC("Occidental"), LANG_OJI("Ojibway"), LANG_PAP("Papiamento"), LANG_PID("Pidgin"), LANG_PRO(
            "Provencal"), LANG_QUE("Quechua"), LANG_RHA("Rhaetic"), LANG_ROY("Romany"), LANG_RUA("Ruanda"), LANG_RUN("Rundi"), LANG_SAM("Samoan"), LANG_SAR("Sardinian"), LANG_SHO("Shona"), LANG_SMI(
            "Sami"), LANG_SML("Lule Sami"), LANG_SMN("Northern Sami"), LANG_SMS("Southern Sami"), LANG_SOM("Somali"), LANG_SOT("Sotho"), LANG_SUN("Sundanese"), LANG_SWA("Swahili"), LANG_SWZ(
            "SwaziSami"), LANG_TAG("Tagalog"), LANG_TAH("Tahitian"), LANG_TIN("Tinpo"), LANG_TON("Tongan"), LANG_TUN("Tun"), LANG_VIS("Visayan"), LANG_WEL("Welsh"), LANG_WEN("Wend"), LANG_WOL("Wolof"), LANG_XHO(
            "Xhosa"), LANG_ZAP("Zapotec"), LANG_ZUL("Zulu"), LANG_JPN("Japanese"), LANG_CHS("Simplified Chinese"), LANG_CHT("Traditional Chinese"), LANG_KRN("Korean"), LANG_THA("Thai");

    /**
     * Fixed per constant and distinct from name(), which returns the constant identifier such as
     * LANG_ENG.
     */
    private final String displayName;

    private Language(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
