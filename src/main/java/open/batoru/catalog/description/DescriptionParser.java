/*
 * Turns card description markup into HTML for display, and splits a card's raw text into
 * per-ability description entries. assignCardAbilityDescriptions scans the raw text once. It cuts
 * it at lead markers and at "@>"/"@@" nesting markers, and stores the pieces through
 * addAbilityDescription in the indexed instance's description list and in each ability's nested
 * descriptions. During play, parseDescription(CardIndex, ...) rebuilds the display text from those
 * stored pieces, adding accessory, gained-ability and extra text and applying description
 * modifiers. It then hands the combined markup to parseDescription(String), which maps
 * two-character tokens to HTML using the small parse* fragment builders. Two shared instances with
 * different colors exist, and getThemedDescriptionParser picks one from the theme setting.
 */
package open.batoru.catalog.description;

import java.util.List;

import open.batoru.ImageCache;
import open.batoru.Settings;
import open.batoru.core.gameplay.CardIndex;
import open.batoru.core.gameplay.GameConst;
import open.batoru.core.gameplay.pickers.TargetFilter;
import open.batoru.data.Card;
import open.batoru.data.CardConst;
import open.batoru.data.CardLoader;
import open.batoru.data.ability.Ability;
import open.batoru.data.ability.LifeBurstAbility;
import open.batoru.game.Zone;
import open.batoru.parsers.LanguageParser;

/**
 * An instance holds only the colors and the prebuilt body header used when rendering; the static
 * helpers work on card and ability state and need no instance.
 */
public class DescriptionParser {
    /**
     * Returned by getThemedDescriptionParser when the dark theme is off. Arguments follow the
     * constructor order: background, nested background, text, nested text, opacity suffix.
     */
    public static final DescriptionParser DEFAULT = new DescriptionParser("#c6c6c6", "#eee", "#000", "#221816", "ff");
    /**
     * Returned when the dark theme is on. Its "80" suffix is appended to fixed six-digit
     * background colors such as "#c9e5f8", giving the eight-digit CSS form "#c9e5f880" with
     * partial alpha.
     */
    public static final DescriptionParser GAME = new DescriptionParser("#000", "#44444480", "#fff", "#eee", "80");

    /**
     * These modifier instances are shared by every call; each call passes in the ability and the
     * current text.
     */
    private static final DisabledDescriptionModifier DESCRIPTION_MODIFIER_DISABLED = new DisabledDescriptionModifier();
    private static final UnbondedDescriptionModifier DESCRIPTION_MODIFIER_UNBONDED = new UnbondedDescriptionModifier();
    private static final UnfulfilledRecollectDescriptionModifier DESCRIPTION_MODIFIER_UNFULFILLED_RECOLLECT = new UnfulfilledRecollectDescriptionModifier();

    /**
     * Opening body tag that parseDescription(String) puts before every output; no closing body tag
     * is ever appended.
     */
    private final String header;
    private final String colorBackground;
    private final String colorTextNested;
    private final String colorBackgroundNested;
    /**
     * Two hex digits appended to the trap box and "~{" box background colors to set their alpha.
     */
    private final String genericOpacity;

    /**
     * Font name and font size are read from language strings once, here. The static DEFAULT and
     * GAME instances therefore keep the values that were current when the class was loaded.
     * colorText is only used in the header and is not stored; a null background leaves the
     * background rule out of the header.
     */
    public DescriptionParser(String colorBackground, String colorBackgroundNested, String colorText, String colorTextNested, String genericTransparency) {
        String font = LanguageParser.getString("UI_FONT");
        // The font name is placed inside a style attribute that is already delimited by double
        // quotes, so a multi-word name is wrapped in &quot; entities rather than raw quotes.
        if (font.contains(" ")) {
            font = "&quot;" + font + "&quot;";
        }

        // For example, with a background of "#c6c6c6", font Arial, size 10 and text "#000", this
        // gives <body style="background: #c6c6c6; font-family: Arial; font-size: 10pt; color:
        // #000; padding: 0; margin: 0;">.
        header = "<body style=\"" +
            (
                colorBackground != null
                    ? "background: " + colorBackground + "; "
                    : ""
            ) +
            "font-family: " + font + "; " +
            "font-size: " + LanguageParser.getString("UI_CARD_TEXT_SIZE") + "pt; " +
            "color: " + colorText + "; " +
            "padding: 0; margin: 0;\">"
        ;
        this.colorBackground = colorBackground;
        this.colorTextNested = colorTextNested;
        this.colorBackgroundNested = colorBackgroundNested;
        genericOpacity = genericTransparency;
    }

    /**
     * May be null when the instance was built without a background.
     */
    public String getBackgroundColor() {
        return colorBackground;
    }

    /**
     * Renders card data without any game state: an optional header (craft or relay tag plus timing
     * markers), then the card's raw description, then markup conversion.
     */
    public String parseDescription(Card cardObject, boolean showHeader) {
        StringBuilder description = new StringBuilder();

        if (showHeader) {
            appendCardHeader(description, cardObject);
        }

        description.append(cardObject.getDescription());

        return parseDescription(description.toString());
    }

    /**
     * Renders a card instance in play, in this order: the optional header, a craft tag, a box with
     * the original image set's name, abilities from attached accessories, extra text for Resona,
     * gained abilities, extra text for other types, then base abilities with their modifiers.
     * Gained life burst abilities are deferred to the very end, after any open boxes are closed.
     */
    public String parseDescription(CardIndex cardIndex, boolean showHeader) {
        StringBuilder description = new StringBuilder();

        Card cardObject = cardIndex.getCardReference();

        if (showHeader) {
            appendCardHeader(description, cardObject);
        }

        // Applies only when the instance is in the craft state but its card data is not a craft.
        // It uses the literal word CRAFT, not the localized string that appendCardHeader uses.
        if (cardIndex.getIndexedInstance().isState(GameConst.CardStateFlag.IS_CRAFT) && !cardObject.isCraft()) {
            description.append("[[CRAFT]]\n\n");
        }
        // Produces "@=|=`Name`]@@@@@". "@=" opens a grey box and "|=" opens its name strip with
        // bold. Backticks keep the name literal, "]@" ends the bold, and two "@@" close the strip
        // and then the box, so the box holds only the name.
        if (cardIndex.getIndexedInstance().getOriginalImageSet() != null) {
            description.append("@=|=`")
                .append(CardLoader.getCardByImageSet(cardIndex.getIndexedInstance().getOriginalImageSet()).getName())
                .append("`]@@@@@")
            ;
        }

        // The loop starts at index totalCards - 2, so the zone list's last entry is not examined.
        // For example, with three cards it visits index 1 and then index 0.
        if (cardIndex.isSIGNIOnField()) {
            Zone zone = cardIndex.getZoneByLocation();
            for (int i = zone.getTotalCards() - 2; i >= 0; i--) {
                CardIndex cardIndexUnder = zone.getZoneCardList().get(i).getCardIndex();

                if (cardIndexUnder.getUnderType() == GameConst.CardUnderType.ATTACHED_ACCESSORY) {
                    for (int ii = 0; ii < cardIndexUnder.getIndexedInstance().getAbilityList().size(); ii++) {
                        Ability ability = cardIndexUnder.getIndexedInstance().getAbilityList().get(ii);

                        // An accessory ability is listed only when it is enabled and its
                        // active-under flags equal exactly the attached-accessory flags, not
                        // merely overlap them.
                        if (
                            !ability.isDisabled() &&
                            ability.getActiveUnderFlags() == GameConst.CardUnderType.ATTACHED_ACCESSORY.getFlags()
                        ) {
                            // In the built "@*" box, "|*" opens a name strip holding the localized
                            // label and the source card name. "`]@@@" ends the bold and closes the
                            // strip, the full ability text follows, and the final "@@" closes the
                            // box.
                            description.append("@*|*").append(LanguageParser.getString("CARD_TEXT_ABILITY_ACCESSORY")).append(" `").append(ability.getSourceCardIndex().getCardReference().getName()).append("`]@@@").append(getFullAbilityDescription(ability)).append("@@");
                        }
                    }
                }
            }
        }

        // Holds the text before the first ability marker, as stored by
        // assignCardAbilityDescriptions. For Resona it is placed before gained abilities; for
        // every other type it comes after them, at the check further down.
        String extraDescription = cardIndex.getIndexedInstance().getStartingExtraDescription();
        if (extraDescription != null && cardObject.getType() == CardConst.CardType.RESONA) {
            description.append(extraDescription);
        }

        List<Ability> listAbilities = cardIndex.getIndexedInstance().getAbilityList();
        StringBuilder descriptionEnd = new StringBuilder();
        // Base abilities occupy the first getTotalBaseAbilities slots of the list, so this loop
        // only sees abilities gained later.
        for (int i = cardIndex.getIndexedInstance().getTotalBaseAbilities(); i < listAbilities.size(); i++) {
            Ability ability = cardIndex.getIndexedInstance().getAbilityList().get(i);
            Ability sourceAttachAbility = ability.getSourceAttachAbility();

            // Only abilities gained from another ability and not disabled are shown. Life burst
            // ones are written to descriptionEnd, each preceded by an extra "@@", which renders as
            // a closing div.
            if (sourceAttachAbility != null && !ability.isDisabled()) {
                StringBuilder desc = !(ability instanceof LifeBurstAbility) ? description : descriptionEnd;
                if (ability instanceof LifeBurstAbility) {
                    desc.append("@@");
                }

                String abilityDescription = getAbilityDescription(ability);

                // An empty description adds no "gained by" header.
                if (!abilityDescription.isEmpty()) {
                    appendCardAttachedAbilityHeader(desc, cardIndex, sourceAttachAbility);
                    desc.append(abilityDescription);
                    desc.append("@@");
                }
            }
        }

        if (extraDescription != null && cardObject.getType() != CardConst.CardType.RESONA) {
            description.append(extraDescription);
        }

        // Each modifier receives the output of the previous one, in a fixed order: ener cost,
        // disabled, use-limited, unbonded, unfulfilled recollect. Disabled and use-limited both
        // use the disabled modifier, so an ability that is both passes through it twice.
        for (int i = 0; i < cardIndex.getIndexedInstance().getTotalBaseAbilities(); i++) {
            Ability ability = cardIndex.getIndexedInstance().getAbilityList().get(i);
            String abilityDescription = ability.getCachedAbilityDescription();

            if (ability.getEnerCostDescriptionModifier() != null) {
                abilityDescription = ability.getEnerCostDescriptionModifier().processModifier(ability, abilityDescription);
            }
            if (ability.isDisabled()) {
                abilityDescription = DESCRIPTION_MODIFIER_DISABLED.processModifier(ability, abilityDescription);
            }
            if (ability.isUseLimited()) {
                abilityDescription = DESCRIPTION_MODIFIER_DISABLED.processModifier(ability, abilityDescription);
            }
            // The unbonded modifier runs only for bonded abilities while the instance has no
            // active bond.
            if (ability.isBonded() && !cardIndex.getIndexedInstance().hasActiveBond()) {
                abilityDescription = DESCRIPTION_MODIFIER_UNBONDED.processModifier(ability, abilityDescription);
            }
            if (ability.hasRecollect() && !ability.isRecollectFulfilled()) {
                abilityDescription = DESCRIPTION_MODIFIER_UNFULFILLED_RECOLLECT.processModifier(ability, abilityDescription);
            }

            description.append(abilityDescription);
        }

        // Rendered once here. If life burst text is pending, this render is only used to count
        // divs that are still open.
        String descriptionFinal = parseDescription(description.toString());

        // With no deferred life burst text, the first render is the final result.
        if (descriptionEnd.isEmpty()) {
            return descriptionFinal;
        }

        // Every opening, bare or styled "<div style=...>", that has no closer yet counts.
        int unclosedTags = countOccurrences(descriptionFinal, "<div") - countOccurrences(descriptionFinal, "</div>");

        // Appends one "@@" per open div, so the deferred life burst text starts outside every box,
        // then renders all of the raw text again. For example, 5 "<div" against 3 "</div>" adds
        // two "@@".
        return parseDescription(description + "@@".repeat(unclosedTags) + descriptionEnd);
    }

    /**
     * Counts matches that do not overlap, because the search resumes just past each match. "@@@@"
     * holds "@@" twice, and "aaa" holds "aa" once.
     */
    public static int countOccurrences(String str, String sub) {
        int count = 0;

        for (int idx = 0; (idx = str.indexOf(sub, idx)) != -1; idx += sub.length()) {
            count++;
        }

        return count;
    }

    /**
     * There are three cases. An ability not gained from another gets its full description. A
     * gained ability with no stock source gets its nested description. Otherwise the stock
     * source's own description is used.
     */
    public static String getAbilityDescription(Ability ability) {
        if (ability.getSourceAttachAbility() == null) {
            return getFullAbilityDescription(ability);
        } else if (ability.getSourceStockAbility() == null) {
            return getNestedAbilityDescription(ability);
        }

        return ability.getSourceStockAbility().getAbilityDescription();
    }

    @Deprecated
    public static String getDefaultFullAbilityDescription(Ability ability) {
        List<String> listAbilityDescriptions = ability.getSourceCardIndex().getIndexedInstance().getAbilityDescriptionsList();

        return !listAbilityDescriptions.isEmpty()
            ? listAbilityDescriptions.get(Math.min(ability.getAbilityId(), listAbilityDescriptions.size() - 1))
            : ""
        ;
    }

    /**
     * A stock source supplies the text directly. Without a source card instance the cached
     * description is used. Otherwise the indexed default entry is used, with modifiers applied
     * unless the ability has a source attach player role.
     */
    private static String getFullAbilityDescription(Ability ability) {
        if (ability.getSourceStockAbility() == null) {
            if (ability.getSourceCardIndex().getIndexedInstance() != null) {
                String defaultDescription = getDefaultFullAbilityDescription(ability);
                if (ability.getSourceAttachPlayerRole() != null) {
                    return defaultDescription;
                }
                return getModifiedAbilityDescription(ability, defaultDescription);
            } else {
                return ability.getCachedAbilityDescription();
            }
        } else {
            return ability.getSourceStockAbility().getAbilityDescription();
        }
    }

    /**
     * Falls back to the cached description when the attaching ability's card has no indexed
     * instance. Otherwise it climbs the attach chain to the first ability that holds nested
     * descriptions and reads the entry at this ability's nested offset.
     */
    private static String getNestedAbilityDescription(Ability ability) {
        Ability sourceAttachAbility = ability.getSourceAttachAbility();

        if (sourceAttachAbility != null && sourceAttachAbility.getSourceCardIndex().getIndexedInstance() == null) {
            return ability.getCachedAbilityDescription();
        }

        // Skips attaching abilities with zero nested descriptions; the loop stops at the first one
        // that has some, or at null when none in the chain do.
        while (sourceAttachAbility != null && sourceAttachAbility.getTotalNestedAbilityDescriptions() == 0) {
            sourceAttachAbility = sourceAttachAbility.getSourceAttachAbility();
        }

        if (sourceAttachAbility == null || ability.isCopied()) {
            // When the chain ends without nested text, or the ability is a copy, the full
            // description of the direct attaching ability is used rather than a nested entry.
            return getModifiedAbilityDescription(ability, getFullAbilityDescription(ability.getSourceAttachAbility()));
        } else {
            String description = getDynamicAbilityDescription(
                ability,
                sourceAttachAbility.getNestedAbilityDescription(ability.getNestedDescriptionOffset())
            );

            return getModifiedAbilityDescription(ability, description);
        }
    }

    /**
     * Fills the first "{{...}}" token with the handler's live value. Only the text after "$"
     * inside the token is kept, with "%1" replaced by that value. For example, "Draw {{2$%1}}
     * cards" with a handler returning "3" becomes "Draw {{3}} cards". Rendered without
     * replacement, the token shows "2", because parseDescription hides everything from "$" to the
     * next '}'.
     */
    public static String getDynamicAbilityDescription(Ability ability, String originalDescription) {
        if (ability.getDynamicAbilityDescriptionHandler() == null) {
            return originalDescription;
        }

        // Sets the filter's default sources to this ability's card and the ability just before the
        // handler runs.
        TargetFilter.setDefaultSources(ability.getSourceCardIndex(), ability);

        String dynamicDescription;
        try {
            dynamicDescription = ability.getDynamicAbilityDescriptionHandler().getDescription();
        } catch (NullPointerException ex) {
            return originalDescription;
        }
        // Only the first "{{" and the first "}}" in the text are considered.
        int tokenStart = originalDescription.indexOf("{{");
        int tokenEnd = originalDescription.indexOf("}}");

        if (tokenStart != -1 && tokenEnd != -1) {
            String dynamicString = originalDescription.substring(tokenStart + 2, tokenEnd);
            int tokenFormat = dynamicString.indexOf("$");

            if (tokenFormat != -1) {
                String formattedString = dynamicString.substring(tokenFormat + 1).replace("%1", dynamicDescription);

                return originalDescription.substring(0, tokenStart + 2) + formattedString + originalDescription.substring(tokenEnd);
            }
        }

        return originalDescription;
    }

    /**
     * Applies the modifiers used outside the base-ability path: ener cost, use-limited (through
     * the disabled modifier) and unfulfilled recollect. The disabled and unbonded checks of the
     * base path are not made here.
     */
    private static String getModifiedAbilityDescription(Ability ability, String description) {
        if (ability.getEnerCostDescriptionModifier() != null) {
            description = ability.getEnerCostDescriptionModifier().processModifier(ability, description);
        }
        if (ability.isUseLimited()) {
            description = DESCRIPTION_MODIFIER_DISABLED.processModifier(ability, description);
        }
        if (ability.hasRecollect() && !ability.isRecollectFulfilled()) {
            description = DESCRIPTION_MODIFIER_UNFULFILLED_RECOLLECT.processModifier(ability, description);
        }

        return description;
    }

    /**
     * Returns the text between the first and the last "||" with its first character upper-cased.
     * For example, "Do this ||discard a card||." gives "Discard a card". Text holding fewer than
     * two "||" is returned unchanged.
     */
    public static String getActionReplacementAbilityDescription(String description) {
        int tokenStart = description.indexOf("||");
        int tokenEnd = description.lastIndexOf("||");

        if (tokenStart == -1 || tokenEnd == -1 || tokenStart == tokenEnd) {
            return description;
        }

        return Character.toUpperCase(description.charAt(tokenStart + 2)) + description.substring(tokenStart + 3, tokenEnd);
    }

    /**
     * Splits the card's raw description into entries in the instance's description list, in one
     * scan. Characters are examined with their neighbours, and 0 stands in for the missing
     * neighbour at either end of the text.
     */
    public static void assignCardAbilityDescriptions(CardIndex cardIndex) {
        CardConst.CardType cardType = cardIndex.getCardReference().getType();
        String description = cardIndex.getCardReference().getDescription();

        StringBuilder abilityDescription = new StringBuilder();
        StringBuilder extraAbilityDescription = new StringBuilder();
        // Spell, arts and piece cards start at index 0, so their text before any lead marker is
        // ability 0 and the first lead marker starts ability 1. Other types start at -1, so
        // leading text becomes extra description and the first lead marker starts ability 0.
        int currentAbilityIndex = cardType != CardConst.CardType.SPELL && cardType != CardConst.CardType.ARTS && cardType != CardConst.CardType.PIECE ? -1 : 0;
        // nestedLevels is the current "@>" depth; maxNestedLevels is the deepest depth reached so
        // far anywhere in this card and is never lowered.
        int nestedLevels = 0;
        int maxNestedLevels = 0;

        for (int i = 0; i < description.length(); i++) {
            char prevChar = i != 0 ? description.charAt(i - 1) : 0;
            char currentChar = description.charAt(i);
            char nextChar = i != description.length() - 1 ? description.charAt(i + 1) : 0;

            // "@>" opens a nesting level; at depth 0, the pending top-level text is first stored
            // as its own entry.
            if (currentChar == '@' && nextChar == '>') {
                if (nestedLevels == 0) {
                    addAbilityDescription(cardIndex, currentAbilityIndex, abilityDescription.toString(), 0, maxNestedLevels);
                    abilityDescription = new StringBuilder();
                }

                if (++nestedLevels > maxNestedLevels) {
                    maxNestedLevels = nestedLevels;
                }
                // The outermost "@>" is not kept in the text, because addAbilityDescription wraps
                // each nested entry in "@>...@@" itself. Deeper markers stay in the text with the
                // character after them, so a lead marker there starts no entry of its own.
                if (nestedLevels == 1) {
                    i++;
                    continue;
                } else {
                    // Math.min stops the copy at the end of the text when "@>" is the last or
                    // second-to-last pair of characters.
                    abilityDescription.append(description, i, Math.min(i + 3, description.length()));
                    i += 2;
                    continue;
                }
            } else if (currentChar == '@' && nextChar == '@' && prevChar != '~' && nestedLevels > 0) {
                // At depth 1 the closing "@@" is dropped, because addAbilityDescription adds its
                // own. Deeper closers stay in the stored text.
                if (nestedLevels != 1) {
                    abilityDescription.append(currentChar).append(nextChar);
                }

                // Stores the text at the depth being closed before the depth is lowered.
                addAbilityDescription(cardIndex, currentAbilityIndex, abilityDescription.toString(), nestedLevels, maxNestedLevels);
                abilityDescription = new StringBuilder();

                nestedLevels--;
                i++;
                continue;
            }

            // Lead markers are '@', '+', '\\' or '^' followed by E, A, U, C or L. They count only
            // at the start of the text, after a newline, or right after '@' or '>', which covers
            // text just after "@>" or "@@".
            boolean isSpecialChar = currentChar == '@' || currentChar == '+' || currentChar == '\\' || currentChar == '^';
            boolean isValidNextChar = (nextChar == 'E' || nextChar == 'A' || nextChar == 'U' || nextChar == 'C' || nextChar == 'L');
            // Besides lead markers, an ability boundary also comes from the "~@", "~#", "~!" and
            // "~{" markers anywhere, and from "=H", "=I" or "=X" only as the very first two
            // characters.
            boolean isSpecialSequence = ((prevChar == 0 || prevChar == '\n' || prevChar == '@' || prevChar == '>') && isSpecialChar && isValidNextChar) ||

                (currentChar == '~' && nextChar == '@') ||
                (prevChar == 0 && currentChar == '=' && (nextChar == 'H' || nextChar == 'I')) ||
                (prevChar == 0 && currentChar == '=' && nextChar == 'X') ||
                (currentChar == '~' && (nextChar == '#' || nextChar == '!' || nextChar == '{'));

            // At a boundary the pending text is stored. Only at depth 0 does the index advance;
            // inside nesting the same ability gets a further nested entry.
            if (isSpecialSequence) {
                addAbilityDescription(cardIndex, currentAbilityIndex, abilityDescription.toString(), nestedLevels, maxNestedLevels);
                abilityDescription = new StringBuilder();

                if (nestedLevels == 0) {
                    currentAbilityIndex++;
                }
            }

            // Characters are collected as extra description only while no ability has started
            // (index -1).
            if (currentAbilityIndex != -1) {
                abilityDescription.append(currentChar);
            } else {
                extraAbilityDescription.append(currentChar);
            }
        }

        // Extra text is stored only when some was collected, so an instance keeps no empty extra
        // description.
        if (!extraAbilityDescription.isEmpty()) {
            cardIndex.getIndexedInstance().setStartingExtraDescription(extraAbilityDescription.toString());
        }

        // The final flush uses whatever depth is still open when the text ends.
        addAbilityDescription(cardIndex, currentAbilityIndex, abilityDescription.toString(), nestedLevels, maxNestedLevels);
    }

    private static void addAbilityDescription(CardIndex cardIndex, int abilityIndex, String description, int nestedLevels, int maxNestedLevels) {
        if (abilityIndex < 0 || description.isEmpty()) {
            return;
        }

        List<String> descriptions = cardIndex.getIndexedInstance().getAbilityDescriptionsList();

        if (nestedLevels == 0) {
            // The ability list may be shorter than the number of marked sections; a missing
            // ability counts as having no nested descriptions.
            Ability ability = abilityIndex < cardIndex.getIndexedInstance().getAbilityList().size()
                ? cardIndex.getIndexedInstance().getAbilityList().get(abilityIndex)
                : null
            ;

            // Once an ability has nested parts, later depth-0 text continues its entry. Otherwise
            // add appends at the end of the list, so entries rely on indexes arriving in order.
            if (ability != null && ability.getTotalNestedAbilityDescriptions() > 0) {
                String oldDescription = descriptions.get(abilityIndex);

                descriptions.set(abilityIndex, oldDescription + description);
            } else {
                descriptions.add(description);
            }

            System.out.println("* ABILITY(" + abilityIndex + "): " + description);
        } else {
            String oldDescription = descriptions.get(abilityIndex);

            // This branch compares the list's size, not the ability index, with the depth. It
            // wraps the text in "@>...@@" on the entry and registers it as a nested description.
            if (descriptions.size() < nestedLevels) {
                descriptions.set(abilityIndex, oldDescription + "@>" + description + "@@");

                Ability ability = cardIndex.getIndexedInstance().getAbilityList().get(abilityIndex);
                ability.addNestedAbilityDescription(description);

                System.out.println("* NESTED(" + abilityIndex + ":" + ability.getTotalNestedAbilityDescriptions() + "): @>" + description + "@@");

                // If the stored text holds a deeper "@>", the part after it up to the first "@@"
                // (or to the end) is added as one more nested description. "P@>Q@@R" adds "Q".
                int start = description.indexOf("@>");

                if (start != -1) {
                    int end = description.indexOf("@@");

                    description = description.substring(start + 2, end != -1 ? end : description.length());
                    ability.addNestedAbilityDescription(description);

                    System.out.println("* NESTED(" + abilityIndex + ":" + ability.getTotalNestedAbilityDescriptions() + "): " + description);
                }
            } else {
                Ability ability = cardIndex.getIndexedInstance().getAbilityList().get(abilityIndex);

                // At or beyond the deepest level seen so far, the text becomes a new wrapped block
                // and a new nested description.
                if (nestedLevels >= maxNestedLevels) {
                    descriptions.set(abilityIndex, oldDescription + "@>" + description + "@@");

                    ability.addNestedAbilityDescription(description);

                    System.out.println("* NESTED(" + abilityIndex + ":" + ability.getTotalNestedAbilityDescriptions() + "): @>" + description + "@@");
                } else {
                    // Shallower than the deepest level means the text follows a closed inner
                    // block. The entry's last two characters (its closing "@@") are cut off, the
                    // text is added and the entry is closed again. "...@>Q@@" plus "R" gives
                    // "...@>QR@@".
                    descriptions.set(abilityIndex, oldDescription.substring(0, oldDescription.length() - 2) + description + "@@");

                    // The same continuation is appended to the nested description at position
                    // nestedLevels - 1, with its own "@@".
                    ability.appendNestedAbilityDescription(nestedLevels - 1, description + "@@");

                    System.out.println("* NESTED(" + abilityIndex + ":" + (ability.getTotalNestedAbilityDescriptions() - 1) + "): " + description + "@@");
                }
            }
        }
    }

    /**
     * Writes the open header of a gained-ability box. "@+|+" is used when the card and the source
     * card have the same current owner; a different owner, or no source card index, gives "@-|-".
     * The name shown is the source card's name, or its cached name when the card index or its card
     * data is missing. An escaped "<self>" label is used when the card gained the ability from
     * itself. "`]@@@" closes the bold and the name strip, leaving the box open for the caller's
     * "@@".
     */
    public static void appendCardAttachedAbilityHeader(StringBuilder description, CardIndex cardIndex, Ability sourceAttachAbility) {
        description.append(
            (
                (sourceAttachAbility.getSourceCardIndex() != null && cardIndex.getCurrentOwnerSafe() == sourceAttachAbility.getSourceCardIndex().getCurrentOwnerSafe())
                    ? "@+|+"
                    : "@-|-"
            )
                + LanguageParser.getString("CARD_TEXT_ABILITY_GAINED_BY") + " `" +
                (
                    (cardIndex != sourceAttachAbility.getSourceCardIndex())
                        ? sourceAttachAbility.getSourceCardIndex() != null && sourceAttachAbility.getSourceCardIndex().getCardReference() != null
                        ? sourceAttachAbility.getSourceCardIndex().getCardReference().getName()
                        : sourceAttachAbility.getCachedSourceCardName()
                        : "&lt;" + LanguageParser.getString("CARD_TEXT_ABILITY_GAINED_SELF") + "&gt;"
                ) + "`]@@@"
        );
    }

    /**
     * The craft flag takes precedence over relay, so at most one bracketed tag is written.
     */
    private void appendCardHeader(StringBuilder description, Card cardObject) {
        if ((cardObject.getCardFlags() & CardConst.CardFlag.CRAFT) != 0) {
            description.append("[[").append(LanguageParser.getString("CARD_TEXT_CRAFT")).append("]]\n\n");
        } else if ((cardObject.getCardFlags() & CardConst.CardFlag.RELAY) != 0) {
            description.append("[[").append(LanguageParser.getString("CARD_TEXT_RELAY")).append("]]\n\n");
        }

        int useTiming = cardObject.getUseTiming();

        // A use timing of zero writes nothing. Other types get one "=M", "=A" or "=S" banner line
        // per set flag, then a blank line. Resona gets "=P " followed by small "-M ", "-A " and
        // "-S " tags on the same line.
        if (useTiming != 0) {
            if (cardObject.getType() != CardConst.CardType.RESONA) {
                if ((useTiming & CardConst.UseTiming.MAIN) != 0) {
                    description.append("=M\n");
                }
                if ((useTiming & CardConst.UseTiming.ATTACK) != 0) {
                    description.append("=A\n");
                }
                if ((useTiming & CardConst.UseTiming.SPELLCUTIN) != 0) {
                    description.append("=S\n");
                }

                description.append("\n");
            } else {
                description.append("=P ");

                if ((useTiming & CardConst.UseTiming.MAIN) != 0) {
                    description.append("-M ");
                }
                if ((useTiming & CardConst.UseTiming.ATTACK) != 0) {
                    description.append("-A ");
                }
                if ((useTiming & CardConst.UseTiming.SPELLCUTIN) != 0) {
                    description.append("-S ");
                }
            }
        }
    }

    /**
     * Scans the text once. Single-character controls are checked first: newline, double quote,
     * backtick and the dynamic-format '$' and '}'. After that, two characters at a time are mapped
     * to HTML. Null input gives just the header.
     */
    public String parseDescription(String description) {
        StringBuilder parsedDescription = new StringBuilder(header);

        if (description == null) {
            return parsedDescription.toString();
        }

        boolean inBackticks = false;
        boolean inDoubleQuotes = false;
        boolean inDynamicText = false;
        boolean inDynamicTextFormat = false;

        int i, len = description.length();
        char c1, c2, c3;
        for (i = 0; i < len; i++) {
            c1 = description.charAt(i);

            // Newlines become line breaks even inside backtick sections, because this check comes
            // before the backtick one.
            if (c1 == '\n') {
                parsedDescription.append("<br>");
                continue;
            } else if (c1 == '"') {
                inDoubleQuotes = !inDoubleQuotes;
                parsedDescription.append(inDoubleQuotes ? "\"<i>" : "</i>\"");
                continue;
            } else if (c1 == '`') {
                // Backticks are not output; text between them is copied as-is, with no token
                // mapping.
                inBackticks = !inBackticks;
                continue;
            } else if (c1 == '$' && inDynamicText) {
                inDynamicTextFormat = true;
            } else if (c1 == '}' && inDynamicTextFormat) {
                inDynamicTextFormat = false;
            }

            if (inBackticks) {
                parsedDescription.append(c1);
            } else if (!inDynamicTextFormat) {
                // A final lone character cannot form a pair and is copied on its own.
                if (i + 1 != len) {
                    c2 = description.charAt(i + 1);
                    String seq = String.valueOf(c1).concat(String.valueOf(c2));
                    // i moves past the second character here; the default case steps back, so an
                    // unmatched second character is read again as the next first character. "ab"
                    // outputs 'a' and then handles 'b'.
                    i++;

                    switch (seq) {
                        case "<<" -> parsedDescription.append("<b>&lt;");
                        case ">>" -> parsedDescription.append("&gt;</b>");
                        case "[[" -> parsedDescription.append("<b>").append(LanguageParser.getString("CARD_INFO_BRACKET_1L"));
                        case "]]" -> parsedDescription.append(LanguageParser.getString("CARD_INFO_BRACKET_1R")).append("</b>");

                        // "{{" and "}}" produce no output; they only mark where '$' starts hidden
                        // format text.
                        case "{{" -> inDynamicText = true;
                        case "}}" -> inDynamicText = false;

                        case "((" -> parsedDescription.append("<i>(");
                        case "))" -> parsedDescription.append(")</i>");

                        // "||" markers are dropped while the text between them stays, unlike
                        // getActionReplacementAbilityDescription, which keeps only that text.
                        case "||" -> {}

                        case "@|" -> parsedDescription.append("<u>");
                        case "|@" -> parsedDescription.append("</u>");
                        case "@[" -> parsedDescription.append("<b>");
                        case "]@" -> parsedDescription.append("</b>");
                        case "@(" -> parsedDescription.append("<i>");
                        case ")@" -> parsedDescription.append("</i>");

                        // "@0" and "@@" are interchangeable closers for every div opened by the
                        // "@" and "~" box tokens.
                        case "@0", "@@" -> parsedDescription.append("</div>");
                        case "@!" -> parsedDescription.append("<div style=\"filter: grayscale(75%) opacity(30%);\">");
                        case "@?" -> parsedDescription.append("<div style=\"filter: grayscale(25%) opacity(50%);\">");
                        case "@R" -> parsedDescription.append("<div style=\"display: inline-block; background: red;\">");
                        case "@G" -> parsedDescription.append("<div style=\"display: inline-block; background: lightgreen;\">");
                        // Nested blocks get a left border and padding; the background is set only
                        // when the instance has a nested background color.
                        case "@>" -> {
                            parsedDescription.append("<div style=\"");

                            if (colorBackgroundNested != null) {
                                parsedDescription.append("background: ").append(colorBackgroundNested).append("; ");
                            }

                            parsedDescription.append("border-left: 4px grey solid; padding: 3px 0 3px 5px; margin: 5px 0 5px 0;\">");
                        }
                        case "@#" -> parsedDescription.append("<div style=\"display: inline-block; color: ").append(colorTextNested).append("\">");

                        // Box openers ("@+", "@*", "@-", "@=") and name strips ("|+", "|*", "|-",
                        // "|=") come in matching color pairs; each opens a div that a later "@@"
                        // closes.
                        case "@+" -> parsedDescription.append(parseAttachedAbility("c9f2d1", "24983c"));
                        case "@*" -> parsedDescription.append(parseAttachedAbility("234e35", "d0eedd", "dashed", "d0eedd"));
                        case "|+" -> parsedDescription.append(parseAttachedAbilityName("c9f2d1", "24983c"));
                        case "|*" -> parsedDescription.append(parseAttachedAbilityName("234e35", "d0eedd"));

                        case "@-" -> parsedDescription.append(parseAttachedAbility("fdf2f2", "cf2221"));
                        case "|-" -> parsedDescription.append(parseAttachedAbilityName("fdf2f2", "cf2221"));
                        case "@=" -> parsedDescription.append(parseAttachedAbility("e2e2e2", "6b6b6b"));
                        case "|=" -> parsedDescription.append(parseAttachedAbilityName("e2e2e2", "6b6b6b"));

                        // "--" becomes the minus sign, which is why formatNumber doubles the '-'
                        // of negative numbers.
                        case "--" -> parsedDescription.append("\u2212");
                        // When "$$" is not followed by a digit from 1 to 8, the pair is consumed
                        // with no output, and the next character is handled normally.
                        case "$$" -> {
                            c3 = description.charAt(i + 1);
                            if (c3 >= '1' && c3 <= '8') {
                                c3++;
                                i++;
                                // The digit is bumped by one before being appended, so '1' yields
                                // "&#10122;" and '8' yields "&#10129;".
                                parsedDescription.append("&#1012").append(c3).append(";");
                            }
                        }

                        // "$T" followed by a digit draws a numbered turn oval. 'O' gives the
                        // own-turn badge and 'P' the opponent-turn badge; any other character
                        // leaves "$T" with no output.
                        case "$T" -> {
                            c3 = description.charAt(i + 1);
                            if (c3 >= '1' && c3 <= '9') {
                                i++;
                                parsedDescription.append(parseNumberedOval(LanguageParser.getString("CARD_TEXT_TURN"), String.valueOf(c3), "000"));
                            } else if (c3 == 'O') {
                                i++;
                                parsedDescription.append(parsePlayerTurn(true, "0f65b3"));
                            } else if (c3 == 'P') {
                                i++;
                                parsedDescription.append(parsePlayerTurn(false, "cf2221"));
                            }
                        }

                        case "$G" -> {
                            c3 = description.charAt(i + 1);
                            if (c3 >= '1' && c3 <= '9') {
                                i++;
                                parsedDescription.append(parseNumberedOval(LanguageParser.getString("CARD_TEXT_GAME"), String.valueOf(c3), "cf2221"));
                            }
                        }
                        // One or two digits follow "$W": "$W12" shows the wisdom label with "=12".
                        // "$W0" shows the label with no sign and no number. The second digit may
                        // be a 0, as in "$W10".
                        case "$W" -> {
                            c3 = description.charAt(i + 1);
                            if (c3 >= '1' && c3 <= '9') {
                                i++;
                                String wisdomNumber = String.valueOf(c3);
                                if (i + 1 != len) {
                                    c3 = description.charAt(i + 1);
                                    if (c3 >= '0' && c3 <= '9') {
                                        i++;
                                        wisdomNumber = wisdomNumber + c3;
                                    }
                                }
                                parsedDescription.append(parseWisdom(true, wisdomNumber));
                            } else if (c3 == '0') {
                                i++;
                                parsedDescription.append(parseWisdom(false, ""));
                            }
                        }

                        // The helper returns 1 when it used a trailing '0' or 'i' modifier, so the
                        // loop also skips that character. "%R0" shows the "colors/red0" icon.
                        case "%X" -> i += parseColorToken("colorless", i, parsedDescription, description, len);
                        case "%W" -> i += parseColorToken("white", i, parsedDescription, description, len);
                        case "%R" -> i += parseColorToken("red", i, parsedDescription, description, len);
                        case "%G" -> i += parseColorToken("green", i, parsedDescription, description, len);
                        case "%B" -> i += parseColorToken("blue", i, parsedDescription, description, len);
                        case "%K" -> i += parseColorToken("black", i, parsedDescription, description, len);

                        // The guard line is a complete div. "~#", "~!" and "~{" open divs that
                        // stay open until a later "@@", and those open divs are what the
                        // unclosed-div count in parseDescription(CardIndex, ...) measures.
                        case "~@" -> parsedDescription.append("<div style=\"margin: 0 0 5px 0; color: ").append(colorTextNested).append(";\">").append(parseIcon("guard", 20)).append(" <b>").append(LanguageParser.getString("CARD_TEXT_GUARD")).append("</b></div>");
                        case "~#" -> parsedDescription.append("<div style=\"background: #221816; color: white; padding: 5px; margin: 5px 0 0 0;\">").append(parseIcon("lifeburst")).append(" <b>").append(LanguageParser.getString("CARD_TEXT_LIFEBURST")).append("</b> ");
                        case "~!" -> parsedDescription.append("<div style=\"background: #c9e5f8").append(genericOpacity).append("; padding: 5px; margin: 5px 0 0 0;\">").append(parseIcon("trap")).append(" <b>").append(LanguageParser.getString("CARD_TEXT_TRAP")).append("</b> ");
                        case "~{" -> parsedDescription.append("<div style=\"background: #f7c6da").append(genericOpacity).append("; border: 1px solid #c31052; padding: 5px; margin: 5px 0 0 0;\">");

                        case "#D" -> parsedDescription.append(parseIcon("down"));
                        case "#S" -> parsedDescription.append(parseIcon("dissona", 20));
                        case "#H" -> parsedDescription.append(parseIcon("heaven", 20));
                        // "#C0" shows the "coin0" icon; a plain "#C" shows "coin".
                        case "#C" -> {
                            boolean isZeroIcon = i + 1 != len && description.charAt(i + 1) == '0';
                            parsedDescription.append(parseIcon("coin" + (isZeroIcon ? "0" : "")));
                            if (isZeroIcon) {
                                i++;
                            }
                        }
                        case "#!" -> parsedDescription.append(parseIcon("trap"));
                        case "#L" -> parsedDescription.append(parseIcon("layer"));
                        case "##" -> parsedDescription.append(parseIcon("lifeburst"));
                        case "#G" -> parsedDescription.append(parseIcon("guard", 20));

                        // "-" timing tokens are small inline tags; the "=" timing tokens further
                        // down draw the wide header banner.
                        case "-A" -> parsedDescription.append(parseUseTiming(false, LanguageParser.getString("CARD_TEXT_TIMING_ATTACK")));
                        case "-M" -> parsedDescription.append(parseUseTiming(false, LanguageParser.getString("CARD_TEXT_TIMING_MAIN")));
                        case "-S" -> parsedDescription.append(parseUseTiming(false, LanguageParser.getString("CARD_TEXT_TIMING_SPELLCUTIN")));
                        // Lead-arrow labels vary only by prefix: '@' has none, '+' adds the cross
                        // SVG, '\\' adds a symbol character, '^' adds the team SVG and '{' adds
                        // the bond icon.
                        case "@C" -> parsedDescription.append(parseLeadArrow("cf2221", LanguageParser.getString("CARD_TEXT_CONST"), "fff"));
                        case "@U" -> parsedDescription.append(parseLeadArrow("e1b622", LanguageParser.getString("CARD_TEXT_AUTO"), "fff"));
                        case "@E" -> parsedDescription.append(parseLeadArrow("2254a2", LanguageParser.getString("CARD_TEXT_ENTER"), "fff"));
                        case "@A" -> parsedDescription.append(parseLeadArrow("24983c", LanguageParser.getString("CARD_TEXT_ACTION"), "fff"));
                        case "+C" -> parsedDescription.append(parseLeadArrow("cf2221", LanguageParser.getString("CARD_TEXT_CONST"), "fff", parseSVGIcon(getSVGIconCross())));
                        case "+U" -> parsedDescription.append(parseLeadArrow("e1b622", LanguageParser.getString("CARD_TEXT_AUTO"), "fff", parseSVGIcon(getSVGIconCross())));
                        case "+E" -> parsedDescription.append(parseLeadArrow("2254a2", LanguageParser.getString("CARD_TEXT_ENTER"), "fff", parseSVGIcon(getSVGIconCross())));
                        case "+A" -> parsedDescription.append(parseLeadArrow("24983c", LanguageParser.getString("CARD_TEXT_ACTION"), "fff", parseSVGIcon(getSVGIconCross())));
                        case "\\C" -> parsedDescription.append(parseLeadArrow("cf2221", LanguageParser.getString("CARD_TEXT_CONST"), "fff", "\u2707"));
                        case "\\U" -> parsedDescription.append(parseLeadArrow("e1b622", LanguageParser.getString("CARD_TEXT_AUTO"), "fff", "\u2707"));
                        case "^C" -> parsedDescription.append(parseLeadArrow("cf2221", LanguageParser.getString("CARD_TEXT_CONST"), "fff", parseSVGIcon(getSVGIconTeam())));
                        case "^U" -> parsedDescription.append(parseLeadArrow("e1b622", LanguageParser.getString("CARD_TEXT_AUTO"), "fff", parseSVGIcon(getSVGIconTeam())));
                        case "^E" -> parsedDescription.append(parseLeadArrow("2254a2", LanguageParser.getString("CARD_TEXT_ENTER"), "fff", parseSVGIcon(getSVGIconTeam())));
                        case "^A" -> parsedDescription.append(parseLeadArrow("24983c", LanguageParser.getString("CARD_TEXT_ACTION"), "fff", parseSVGIcon(getSVGIconTeam())));

                        case "{C" -> parsedDescription.append(parseLeadArrow("cf2221", LanguageParser.getString("CARD_TEXT_CONST"), "fff", parseIcon("bond", 15, 13)));
                        case "{U" -> parsedDescription.append(parseLeadArrow("e1b622", LanguageParser.getString("CARD_TEXT_AUTO"), "fff", parseIcon("bond", 15, 13)));
                        case "{E" -> parsedDescription.append(parseLeadArrow("2254a2", LanguageParser.getString("CARD_TEXT_ENTER"), "fff", parseIcon("bond", 15, 13)));
                        case "{A" -> parsedDescription.append(parseLeadArrow("24983c", LanguageParser.getString("CARD_TEXT_ACTION"), "fff", parseIcon("bond", 15, 13)));

                        case "=A" -> parsedDescription.append(parseUseTiming(true, LanguageParser.getString("CARD_TEXT_TIMING_ATTACK")));
                        case "=M" -> parsedDescription.append(parseUseTiming(true, LanguageParser.getString("CARD_TEXT_TIMING_MAIN")));
                        case "=S" -> parsedDescription.append(parseUseTiming(true, LanguageParser.getString("CARD_TEXT_TIMING_SPELLCUTIN")));
                        case "=C" -> parsedDescription.append(parseLeadArrow("fff37b", LanguageParser.getString("CARD_TEXT_CHAIN"), "000"));
                        case "=X" -> parsedDescription.append(parseCross("221816", "fff"));
                        case "=P" -> parsedDescription.append(parseLeadOval(LanguageParser.getString("CARD_TEXT_COND_PLAY")));
                        case "=U" -> parsedDescription.append(parseLeadOval(LanguageParser.getString("CARD_TEXT_COND_USE")));
                        case "=G" -> parsedDescription.append(parseLeadOval(LanguageParser.getString("CARD_TEXT_COND_GROW")));
                        case "=R" -> parsedDescription.append(parseLeadOval(LanguageParser.getString("CARD_TEXT_RISE")));
                        case "=H" -> parsedDescription.append(parseLeadOval(LanguageParser.getString("CARD_TEXT_HARMONY")));
                        // An oval filled with four ideographic spaces, drawn without a label.
                        case "==" -> parsedDescription.append(parseLeadOval("\u3000\u3000\u3000\u3000"));
                        case "=I" -> parsedDescription.append(parseRide());
                        case "=L" -> parsedDescription.append(parseLayer("221816", "fff"));
                        case "=D" -> parsedDescription.append(parseLeadOval("<i>" + LanguageParser.getString("CARD_TEXT_DECORATE") + " \u2726</i>"));
                        case "=T" -> parsedDescription.append(parseTeam(LanguageParser.getString("CARD_TEXT_TEAM")));
                        case "=E" -> parsedDescription.append(parseTeam(LanguageParser.getString("CARD_TEXT_TEAM_DREAM")));

                        case "&R" -> parsedDescription.append(parseRise());
                        case "&A" -> parsedDescription.append(parseAccessory());
                        case "&B" -> parsedDescription.append(parseBeat());
                        case "&E" -> parsedDescription.append(parseRecollect());

                        case "~X" -> parsedDescription.append(parseCross("fff", "221816"));
                        case "~L" -> parsedDescription.append(parseLayer("fff", "221816"));

                        // An unknown pair outputs only its first character; the step back lets the
                        // second character be read again.
                        default -> {
                            i--;
                            parsedDescription.append(c1);
                        }
                    }
                } else {
                    parsedDescription.append(c1);
                }
            }
        }

        return parsedDescription.toString();
    }

    /**
     * Reads the character after the colour token. Only '0' or 'i' is accepted as an icon modifier,
     * and any other character counts as none. The return value tells the caller how many extra
     * characters were used: 1 or 0.
     */
    private int parseColorToken(String colorName, int i, StringBuilder parsedDescription, String description, int len) {
        char iconMod = i + 1 != len ? description.charAt(i + 1) : 0;

        if (iconMod != '0' && iconMod != 'i') {
            iconMod = 0;
        }

        parsedDescription.append(parseColorIcon(colorName, iconMod));

        return iconMod != 0 ? 1 : 0;
    }

    /**
     * The image path comes from the shared image cache; no size is set, so the image keeps its own
     * size.
     */
    private static String parseIcon(String iconName) {
        return "<img style=\"vertical-align: middle;\" src=\"" + ImageCache.INSTANCE.getHTMLIconPath(iconName) + "\">";
    }

    /**
     * A modifier character extends the icon name, so "red" with 'i' becomes "colors/redi".
     */
    private static String parseColorIcon(String colorName, char iconMod) {
        if (iconMod != 0) {
            colorName += iconMod;
        }

        return parseIcon("colors/" + colorName);
    }

    private static String parseIcon(String iconName, int size) {
        return parseIcon(iconName, size, size);
    }

    private static String parseIcon(String iconName, int width, int height) {
        return "<img style=\"vertical-align: middle; width: " + width + "px; height: " + height + "px;\" src=\"" + ImageCache.INSTANCE.getHTMLIconPath(iconName) + "\">";
    }

    /**
     * Draws the given SVG fragment in a 10 px square whose view box is 4.2 units wide and high.
     */
    private static String parseSVGIcon(String svgXML) {
        return "<svg style=\"display: inline-block; vertical-align: middle; width: 10px; height: 10px;\" viewBox=\"0 0 4.2 4.2\">" + svgXML + "</svg>";
    }

    /**
     * Both SVG fragments are drawn in white inside parseSVGIcon's 4.2-unit view box.
     */
    private static String getSVGIconTeam() {
        return "<circle cx=\"2.1167\" cy=\"2.1167\" r=\"1.9567\" stroke=\"#fff\" stroke-width=\"0.32\" fill=\"none\"/>" +
            "<path d=\"M2.1167,0.7938a1.3229,1.3229 0 0 0 -1.3229,1.3229 1.3229,1.3229 0 0 0 1.3229,1.3229 1.3229,1.3229 0 0 0 1.3229,-1.3229 1.3229,1.3229 0 0 0 -1.3229,-1.3229z m0,0.2033l0.9207,1.7701h-1.8419z\" fill=\"#fff\"/>";
    }

    private static String getSVGIconCross() {
        return "<path d=\"M4.23335,4.23334 2.11666,3.08725 0,4.23337 1.14612,2.1167 0,3e-5 2.11669,1.14612 4.23336,0 3.08723,2.11667 z\" fill=\"#fff\" />";
    }

    /**
     * The header form is a 120 px wide banner between two triangles made with CSS borders. The
     * inline form is a small bordered box.
     */
    private static String parseUseTiming(boolean isHeader, String text) {
        return isHeader
            ? "<div style=\"display: inline-block; vertical-align: middle; width: 0; height 0; border-top: 8px solid transparent; border-bottom: 8px solid transparent; border-right: 8px solid #221816;\"></div>" +
            "<div style=\"display: inline-block; vertical-align: middle; background: #221816; color: #fff; width: 120px; text-align: center; padding: 0 2px 0 2px;\"><b>" + text + "</b></div>" +
            "<div style=\"display: inline-block; vertical-align: middle; width: 0; height 0; border-top: 8px solid transparent; border-bottom: 8px solid transparent; border-left: 8px solid #221816;\"></div> "
            : "<div style=\"display: inline-block; vertical-align: middle; background: #221816; color: #fff; text-align: center; padding: 0 4px 0 4px; border: 1px solid #fff;\"><b>" + text + "</b></div>";
    }

    private static String parseLeadArrow(String colorBackground, String text, String colorText) {
        return parseLeadArrow(colorBackground, text, colorText, "");
    }

    /**
     * A non-blank prefix gets a trailing space before the label; the three-argument form passes
     * "", which adds nothing.
     */
    private static String parseLeadArrow(String colorBackground, String text, String colorText, String textPrefix) {
        if (textPrefix != null && !textPrefix.isBlank()) {
            textPrefix += " ";
        }

        return "<div style=\"display: inline-block; vertical-align: middle; background: #" + colorBackground + "; color: #" + colorText + "; padding: 0 2px 0 2px;\"><b>" + textPrefix + text + "</b></div>" +
            "<div style=\"display: inline-block; vertical-align: middle; width: 0; height 0; border-top: 8px solid transparent; border-bottom: 8px solid transparent; border-left: 8px solid #" + colorBackground + ";\"></div> ";
    }

    /**
     * The label sits between two end pieces drawn only with borders; the two colors are swapped
     * between the "=X" and "~X" tokens.
     */
    private static String parseCross(String colorBackground, String colorText) {
        return "<div style=\"display: inline-block; vertical-align: middle; width: 0; height 0;border-top: 8px solid #" + colorBackground + "; border-bottom: 8px solid #" + colorBackground + "; border-left: 8px solid transparent;\"></div>" +
            "<div style=\"display: inline-block; vertical-align: middle; background: #" + colorBackground + "; color: #" + colorText + "; padding: 0 2px 0 2px;\"><b>" + LanguageParser.getString("CARD_TEXT_CROSS") + "</b></div>" +
            "<div style=\"display: inline-block; vertical-align: middle; width: 0; height 0;border-top: 8px solid #" + colorBackground + "; border-bottom: 8px solid #" + colorBackground + "; border-right: 8px solid transparent;\"></div> ";
    }

    /**
     * Shared by the condition, rise, harmony, decorate and blank oval tokens.
     */
    private static String parseLeadOval(String text) {
        return "<div style=\"display: inline-block; vertical-align: middle; background: #221816; color: #fff; padding: 0 10px 0 10px; border-radius: 8px;\"><b>" + text + "</b></div> ";
    }

    private static String parseTeam(String text) {
        return "<div style=\"display: inline-block; vertical-align: middle; background: linear-gradient(to right, #eb6fa6 25%, #1eB9ee 75%); color: #fff; padding: 0 10px 0 10px; border-radius: 8px;\">" + parseIcon("formats/diva_small") + " <b>" + text + "</b></div> ";
    }

    /**
     * Two circles overlap the label through -7 px margins; colors are swapped between the "=L" and
     * "~L" tokens.
     */
    private static String parseLayer(String colorBackground, String colorText) {
        return "<div style=\"display: inline-block; vertical-align: middle; background: #" + colorBackground + "; width: 11px; height: 11px; border-radius: 11px;\"></div>" +
            "<div style=\"display: inline-block; vertical-align: middle; background: #" + colorBackground + "; color: #" + colorText + "; margin: 0 0 0 -7px; padding: 0 10px 0 10px; border-radius: 8px;\"><b>" + LanguageParser.getString("CARD_TEXT_LAYER") + "</b></div>" +
            "<div style=\"display: inline-block; vertical-align: middle; background: #" + colorBackground + "; margin: 0 0 0 -7px; width: 11px; height: 11px; border-radius: 11px;\"></div> ";
    }

    /**
     * Two small blocks of increasing height lead into the label box and a notched end.
     */
    private static String parseRise() {
        return "<div style=\"display: inline-block; vertical-align: middle; background: #f5e1bc; margin: 10px 0 0 0;width: 6px; height: 6px;\"></div>" +
            "<div style=\"display: inline-block; vertical-align: middle;  background: #f5e1bc; margin: 5px 0 0 0;width: 6px; height: 11px;\"></div>" +
            "<div style=\"display: inline-block; vertical-align: middle;  background: #f5e1bc; color: #000; padding: 0 2px 0 2px;\"><b>" + LanguageParser.getString("CARD_TEXT_RISE") + "</b></div>" +
            "<div style=\"display: inline-block; vertical-align: middle;  width: 0; height 0;border-top: 8px solid #f5e1bc; border-bottom: 8px solid #f5e1bc; border-right: 8px solid transparent;\"></div> ";
    }

    private static String parseAccessory() {
        return "<div style=\"display: inline-block; vertical-align: middle; background: #234e35; width: 16px; height: 6px;\"></div>" +
            "<div style=\"display: inline-block; vertical-align: middle; background: #234e35; margin: 0 0 0 -11px;width: 6px; height: 16px;\"></div>" +
            "<div style=\"display: inline-block; vertical-align: middle; background: #234e35; color: #fff; margin: 0 0 0 5px; padding: 0 2px 0 2px;\"><b>" + LanguageParser.getString("CARD_TEXT_ACCESSORY") + "</b></div>" +
            "<div style=\"display: inline-block; vertical-align: middle; width: 0; height 0;border-top: 8px solid #234e35; border-bottom: 8px solid #234e35; border-right: 8px solid transparent;\"></div> ";
    }

    /**
     * A skewed wrapper holds the label and six 5 px squares placed with offset margins.
     */
    private static String parseRide() {
        return "<div style=\"display: inline-block; transform: skew(-20deg); padding: 0 0 0 3px;\">" +
            "<div style=\"display: inline-block; vertical-align: middle; background: #221816; color: #fff; padding: 0 2px 0 2px;\"><b>" + LanguageParser.getString("CARD_TEXT_RIDE") + "</b></div>" +
            "<div style=\"display: inline-block; vertical-align: middle; width: 14px; height: 16px;\"></div>" +
            "<div style=\"display: inline-block; vertical-align: middle; background: #221816; margin: 10px 0 5px -15px;width: 5px; height: 5px;\"></div>" +
            "<div style=\"display: inline-block; vertical-align: middle; background: #221816; margin: 0 0 11px -5px;width: 5px; height: 5px;\"></div>" +
            "<div style=\"display: inline-block; vertical-align: middle; background: #221816; margin: 10px 0 0 0;width: 5px; height: 5px;\"></div>" +
            "<div style=\"display: inline-block; vertical-align: middle; background: #221816; margin: 0 0 5px -5px;width: 5px; height: 5px;\"></div>" +
            "<div style=\"display: inline-block; vertical-align: middle; background: #221816; margin: 10px 0 5px 0;width: 5px; height: 5px;\"></div>" +
            "<div style=\"display: inline-block; vertical-align: middle; background: #221816; margin: 0 0 11px -5px;width: 5px; height: 5px;\"></div>" +
            "</div> ";
    }

    /**
     * showSign adds "=" between the label and the number; "$W0" calls this with no sign and an
     * empty number.
     */
    private static String parseWisdom(boolean showSign, String number) {
        return "<div style=\"display: inline-block; vertical-align: middle; background: #003d25; color: #fff; margin: 0 0 0 4px; padding: 0 2px 0 2px; border-top: 2px solid #92610d; border-bottom: 2px solid #92610d;\"><b>" + LanguageParser.getString("CARD_TEXT_WISDOM") + (showSign ? "=" : "") + number + "</b></div>";
    }

    /**
     * Picks the own-turn or opponent-turn label; the caller passes the background color.
     */
    private static String parsePlayerTurn(boolean isOwnTurn, String colorBackground) {
        return "<div style=\"display: inline-block; vertical-align: middle; background: #" + colorBackground + "; color: #fff; padding: 0 2px 0 2px; border: 2px ridge #fff;\"><b>" + LanguageParser.getString(isOwnTurn ? "CARD_TEXT_OWN_TURN" : "CARD_TEXT_OP_TURN") + "</b></div>";
    }

    /**
     * The number is pulled back into the oval's 20 px right padding by its -24 px left margin.
     */
    private static String parseNumberedOval(String text, String number, String colorText) {
        return "<div style=\"display: inline-block; vertical-align: middle; background: #fff; color: #" + colorText + "; margin: 0 8px 0 0; padding: 0 20px 0 10px; border: 1px solid black; border-radius: 8px;\"><b>" + text + "</b></div>" +
            "<div style=\"display: inline-block; vertical-align: middle; font-family: Monospaced; color: #" + colorText + "; font-size: 12pt; margin: 0 6px 0 -24px;\"><b>" + number + "</b></div> ";
    }

    private static String parseBeat() {
        return "<div style=\"display: inline-block; vertical-align: middle; margin: 1px 4px 0 0; padding: 0 4px 0 0; border-bottom: 1px solid; border-right: 5px double;\"><div style=\"display: inline-block; vertical-align: middle; background: white; color: black; margin: 0 4px 0 0; padding: 0 4px 0 0;border-left: 5px double; border-right: 5px double; border-top: 1px solid;\">" +
            "<div style=\"display: inline-block; vertical-align: middle; font-family: Impact; font-size: 12pt; margin: 0 4px 2px 4px;\"><b>\u266a</b></div>" +
            "<b>" + LanguageParser.getString("CARD_TEXT_BEAT") + "</b></div>";
    }

    /**
     * The hourglass is placed absolutely within the relatively positioned outer div.
     */
    private static String parseRecollect() {
        return "<div style=\"display: inline-block; vertical-align: middle; position: relative; margin: 1px 9px 0 0; padding: 0 4px 0 0; border-bottom: 1px solid;\">" +
            "<div style=\"display: inline-block; vertical-align: middle; background: white; color: black; margin: 0 4px 0 0; padding: 0 4px 0 0;border-left: 1px solid; border-right: 1px solid; border-top: 1px solid;\">" +
                "<div style=\"display: inline-block; vertical-align: middle; font-family: Impact; font-size: 12pt; margin: 0 15px 2px 0;\">" +
                "<div style=\"display: inline-block; font-size: 18pt; position: absolute; top: -4px;\">" +
                "<b>\u231b</b></div></div><b>" + LanguageParser.getString("CARD_TEXT_RECOLLECT") + "</b></div>" +
                "<div style=\"display: inline-block; vertical-align: middle; width: 0; height 0; position: absolute; right: -8px; border-top: 8px solid transparent; border-bottom: 8px solid transparent; border-left: 8px solid white;\">" +
            "</div>";
    }

    /**
     * Defaults to a solid border and black text.
     */
    private static String parseAttachedAbility(String colorBackground, String colorBorder) {
        return parseAttachedAbility(colorBackground, colorBorder, "solid", "000");
    }

    private static String parseAttachedAbility(String colorBackground, String colorBorder, String styleBorder, String colorText) {
        return "<div style=\"background-color: #" + colorBackground + "; border: 1px #" + colorBorder + " " + styleBorder + "; color: #" + colorText + "; padding: 7px 3px 3px 3px; margin: 6px 0 5px 0;\">";
    }

    /**
     * The -12 px top margin lifts the strip over the top edge of the box's 7 px padding. The open
     * bold tag is closed later by "]@".
     */
    private static String parseAttachedAbilityName(String colorBackground, String colorText) {
        return "<div style=\"background-color: #" + colorBackground + "; border: 1px #" + colorText + " solid; color: #" + colorText + "; margin: -12px 0 0 0; font-size: 8pt;\"><b>";
    }

    /**
     * Chooses GAME for the dark theme and DEFAULT otherwise, reading the setting on every call.
     */
    public static DescriptionParser getThemedDescriptionParser() {
        return Settings.INSTANCE.isUsingDarkTheme()
            ? GAME
            : DEFAULT
        ;
    }

    /**
     * Integer.MAX_VALUE is shown as the infinity sign. Other numbers use digit strings from a
     * comma-separated language string; the -1 limit keeps empty trailing entries, and entries are
     * indexed by digit value from 0 to 9.
     */
    public static String formatNumber(int number) {
        if (number == Integer.MAX_VALUE) {
            return "\u221e";
        }

        String[] digits = LanguageParser.getString("CARD_TEXT_DYNAMIC_DIGIT_FORMAT").split(",", -1);

        // A single digit from 0 to 9 is returned as its mapped string even when that string is
        // longer than one character.
        if (number >= 0 && number <= 9) {
            return digits[number];
        }

        String numberString = String.valueOf(number);

        // The minus is doubled so that parseDescription renders "--" as a minus sign: -12 becomes
        // "--12".
        if (number < 0) {
            numberString = numberString.replace("-", "--");
        }

        // When the zero entry is longer than one character, per-digit mapping is skipped and ASCII
        // digits are kept.
        if (digits[0].length() > 1) {
            return numberString;
        }

        StringBuilder result = new StringBuilder();

        // Each digit is replaced by its mapped entry, and any other character, such as '-', is
        // copied.
        for (char c : numberString.toCharArray()) {
            if (c >= '0' && c <= '9') {
                result.append(digits[c - '0']);
            } else {
                result.append(c);
            }
        }

        return result.toString();
    }

    /**
     * Reads the separator from the current language strings on each call.
     */
    public static String formatSeparator() {
        return LanguageParser.getString("CARD_TEXT_DYNAMIC_SEPARATOR");
    }
}
