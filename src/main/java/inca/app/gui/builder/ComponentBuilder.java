/*
 * Turns a tree of component descriptions into a live widget tree, resolving text, image paths,
 * actions and visibility conditions against a Hashtable of string values. build starts the
 * recursion at buildContainer. That method converts the top container's LayoutInfo entries into
 * Style objects once and hands that table to every nested container. It then picks a layout
 * manager and walks the children, dispatching on each child's type to a builder method that
 * returns the widget to add. When the cached flag is set, widgets are stored in each description's
 * tag, so a later build reuses and reattaches them instead of creating new ones. Command-bearing
 * children go through createComponent, which maps a mode number to a Command, and several paths
 * call back into the ScreenHost to register items, messages or titles.
 */
package inca.app.gui.builder;

import app.ui.component.ChoiceComponent;
import app.ui.component.CommandComponent;
import app.ui.component.ContainerComponent;
import app.ui.component.EditComponent;
import app.ui.component.IconComponent;
import app.ui.component.LabelComponent;
import app.ui.component.LayoutInfo;
import app.ui.component.LinkComponent;
import app.location2.LocationItem;
import app.lookup.BitmapCache;
import app.lookup.DelimTokenizer;
import app.lookup.ImageCache;
import inca.app.feature.FeatureCheck;
import app.ui.widget.Button;
import app.ui.widget.Command;
import app.ui.widget.Component;
import app.ui.widget.Drawable;
import app.ui.widget.ToolkitImage;
import app.ui.widget.Panel;
import app.ui.widget.style.Style;
import app.ui.widget.event.CommandListener;
import app.ui.widget.layout.BorderLayout;
import app.ui.widget.layout.FlowLayout;
import app.ui.widget.layout.GridLayout;
import app.ui.widget.layout.LayoutManager;
import app.ui.widget.style.Border;
import app.ui.widget.style.ConfigStore;
import app.ui.layout.BaseScreen;
import app.ui.layout.CenterLayout;
import app.text.font.BitmapFontBase;
import app.ui.layout2.DirectionalItem;
import app.ui.list.widget.ToggleItem;
import ui.touch.TouchContainer;
import app.ui.AnimatedLabel;
import app.ui.ModeTextField;
import app.ui.TextArea;

import java.util.Enumeration;
import java.util.Hashtable;

import widgets.WeatherComponent;

/**
 * Translates {@link ContainerComponent} descriptions into panels of
 * GUI components.
 */
public final class ComponentBuilder {
    private boolean built = false;
    private static boolean matchesAssignment(String assignment, Hashtable values) {
        int equalsIndex = assignment.indexOf("=");
        if (equalsIndex == 0) {
            return false;
        }
        if (equalsIndex == assignment.length() - 1) {
            return false;
        }

        String actual = (String) values.get(assignment.substring(0, equalsIndex));

        if (actual == null) {
            return false;
        }

        String required = assignment.substring(equalsIndex + 1);

        // A leading '@' makes the required value indirect, so two entries of values can be
        // compared with each other.
        if (required.startsWith("@")) {
            String reference = (String) values.get(required.substring(1));

            if (reference == null) {
                return false;
            }
            else {
                required = reference;
            }
        }

        if (required.equals(actual)) {
            return true;
        }
        else
            return false;

    }

    /**
     * Decides whether a child should be hidden; buildContainer skips the child when this returns
     * true. A null condition or value table yields false, so such a child is not hidden by this
     * check. Tokens are split on ',' unless the text contains '|', in which case '|' becomes the
     * delimiter and evaluation switches from the AND default to OR.
     */
    private boolean evaluateCondition(String conditional, Hashtable values) {
        if ((values == null) || (conditional == null)) {
            return false;
        }

        boolean result = false;		// return value
        boolean andCondition = true;	// default mode of evaluation
        String delim = ",";		// use comma for AND evaluation

        if (conditional.indexOf("|") >= 0) {
            delim = "|";
            andCondition = false;		// prefer OR evaluation
        }

        DelimTokenizer tokens = new DelimTokenizer(conditional, delim);

        String token = null;

        // Each token sets result afresh; only tokens starting with '@' or '!' can make it true,
        // and any other token leaves it false.
        while (tokens.hasMoreElements()) {
            token = tokens.nextToken();
            result = false;

            // '@key' is true when key is missing or maps to the empty string. If the token also
            // holds an '=' after its first character, the method returns at once with the negated
            // result of matchesAssignment on the text after the '@', and any remaining tokens are
            // not looked at.
            if (token.indexOf("@") == 0) {
                // essentially a check for empty string.
                if (token.indexOf("=") > 0) {
                    return !matchesAssignment(token.substring(1), values);
                }

                String value = (String) values.get(token.substring(1));
                if ((value == null)  || value.equals("")) {
                    result = true;
                }
            }
            else if (token.indexOf("!") == 0) {
                // A '!' token holding an '=' also ends evaluation at once, returning
                // matchesAssignment on the text from the third character on. Example: "!@mode=a"
                // passes "mode=a".
                if (token.indexOf("=") > 0) {
                    return matchesAssignment(token.substring(2), values);
                }

                // !@ is a NOT test for an empty value
                String check = token.substring(1);

                // A '!' token not followed by '@' leaves result false.
                if (check.indexOf("@") == 0) {
                    String value = (String) values.get(check.substring(1));

                    if ((value != null) && !value.equals("")) {
                        result = true;
                    }
                }
            }

            // With ',' as delimiter, the first token whose result is true ends the loop with true;
            // with '|', the first false result ends it with false. If no token stops the loop, the
            // last token's result is returned. Example: "@a,@b" with a→"" stops at the first token
            // and returns true, so the child is skipped.
            if ( (andCondition && result) ||
                 (!andCondition && !result)
               ) {
                return result;
            }
        }

        return result;
    }

    /**
     * Only this top-level call turns the container's styles into Style; nested containers share
     * them.
     */
    public final Panel build(ContainerComponent base, Hashtable values,ScreenHost app, boolean cached) {
        // Passes applyStyles as true and no inherited table, so the style conversion runs here and
        // the resulting table is passed down unchanged to nested containers.
        return buildContainer(base, values, app, true, null, cached);
    }
    /**
     * Returns the panel for one container description, or null when base is null or its layout
     * mode has no layout manager. The panel comes from base.tag if an earlier cached build left
     * one there; otherwise a new one is made and, when cached is true, stored in the tag. Children
     * are added in the order of base.children, which decides their order in the panel.
     */
    private Panel buildContainer(ContainerComponent base, Hashtable values,ScreenHost app, boolean applyStyles, Hashtable styles, boolean cached) {
        Component curr = null;
        boolean region = false;

        if (base == null) {
            return null;
        }

        Hashtable newStyles = null;

        // Only the top-level call builds the table. newStyles stays null when base has no styles,
        // and nested calls inherit whatever the top level produced, including null.
        if (applyStyles) {
            int styleSize = 0;

            if ((base.styles != null) && ((styleSize = base.styles.size()) > 0)) {
                newStyles = new Hashtable(styleSize);

                Enumeration keys = base.styles.keys();
                Object key = null;
                Style ci = null;
                LayoutInfo info = null;

                // Each entry of base.styles is a LayoutInfo keyed by a style name; the converted
                // Style is stored under the same key.
                while (keys.hasMoreElements()) {
                    key = keys.nextElement();
                    info = (LayoutInfo) base.styles.get(key);

                    // Each style starts from new Style built from the store's default entry. Only
                    // the fields that are set override it.
                    ci = ConfigStore.getInstance().lookup("");
                    ci = new Style(ci);

                    // Integer.MIN_VALUE marks an unset value
                    if (info.top != Integer.MIN_VALUE) {
                        ci.setTop(info.top);
                    }
                    if (info.left != Integer.MIN_VALUE) {
                        ci.setLeft(info.left);
                    }
                    // Right and bottom are handled differently from top and left: a set value
                    // switches that edge to automatic placement, and the number itself is not
                    // passed on.
                    if (info.right != Integer.MIN_VALUE) {
                        ci.setRightAuto();
                    }
                    if (info.bottom != Integer.MIN_VALUE) {
                        ci.setBottomAuto();
                    }


                    // Unset padding and size fields fall back to the Style defaults. The
                    // arguments run left, top, right, bottom and width, height, maxWidth,
                    // maxHeight.
                    ci.setPadding(
                                  (info.paddingLeft == Integer.MIN_VALUE) ?
                                   ci.defaultPadding(0) : info.paddingLeft,
                                  (info.paddingTop == Integer.MIN_VALUE) ?
                                   ci.defaultPadding(2) : info.paddingTop,
                                  (info.paddingRight == Integer.MIN_VALUE) ?
                                   ci.defaultPadding(1) : info.paddingRight,
                                  (info.paddingBottom == Integer.MIN_VALUE) ?
                                   ci.defaultPadding(3) : info.paddingBottom
                                  );

                    // The defaults come from defaultSize with index 0 for width, 2 for height, 1
                    // for maxWidth and 3 for maxHeight. Padding uses the same index pattern: 0, 2,
                    // 1 and 3 for left, top, right and bottom.
                    ci.setSize(
                               (info.width == Integer.MIN_VALUE) ?
                                ci.defaultSize(0) : info.width,
                               (info.height == Integer.MIN_VALUE) ?
                                ci.defaultSize(2) : info.height,
                                (info.maxWidth == Integer.MIN_VALUE) ?
                                 ci.defaultSize(1) : info.maxWidth,
                                 (info.maxHeight == Integer.MIN_VALUE) ?
                                  ci.defaultSize(3) : info.maxHeight
                              );

                    Style ts = ci.getStyle();

                    if (ts != null) {
                        ci.setStyle(ts);
                    }

                    BitmapFontBase font = null;

                    // A font is set only when a name is given and BitmapFontBase finds a font
                    // under it; otherwise the font from the default entry stays.
                    if ((info.fontName != null) &&
                                          (font = BitmapFontBase.getFont(info.fontName)) != null) {
                        ci.setFont(font);
                    }

                    newStyles.put(key, ci);
                }
            }
        }
        else {
            newStyles = styles;
        }

        // A layout mode unknown to createLayout gives null, and the whole container is then
        // dropped. A BorderLayout switches children to region placement below.
        LayoutManager layout = createLayout(base.layoutMode);

        if (layout instanceof BorderLayout) {
            region = true;
        }

        if (layout == null) {
            return null;
        }

        Panel c = null;
        // A scrollable description gets a TouchContainer and any other gets a plain Panel. Reuse
        // casts the tag by the scrollable flag, so the flag must stay the same between builds of a
        // cached description.
        if (base.tag == null) {
            if (base.scrollable) {
                c = new TouchContainer(layout, true);
            }
            else {
                c = new Panel(layout);
            }

            if (cached) {
                base.tag = (Component) c;
            }
        }
        else {
            if (base.scrollable) {
                c = (TouchContainer) base.tag;
            }
            else {
                c = (Panel) base.tag;
            }

        }

        // The tooltip, when present, becomes the panel's name.
        if (base.tooltip != null) {
            String styleKey = base.tooltip;
            ConfigStore store = ConfigStore.getInstance();
            Style baseInsets = store.lookup(styleKey);

            c.setName(styleKey);

            if ((baseInsets != null) && (newStyles != null)) {
                newStyles.get(styleKey);
            }
        }

        String lastKey = null;
        String key = null;

        int cSize = 0;
        if (base.children != null) {
            cSize = base.children.size();
        }

        Style ci = null;
        Panel parent = null;

        app.ui.component.Component ac = null;

        // For each child, the loop detaches any widget cached from a previous build, applies the
        // hide checks, builds a widget by type, then names, places and sets focus on it.
        for (int i = 0; i < cSize; i++) {
            ac = (app.ui.component.Component) base.children.elementAt(i);
            app.ui.component.Component component = ac;

            // Detach a previously built widget from the panel that holds it.
            if ((ac != null) && (ac.tag != null)
                    && ((parent = ((Component) ac.tag).getParent()) != null)) {
                parent.removeComponent((Component) ac.tag);
            }

            // A child is skipped when its title condition evaluates to true, when FeatureCheck
            // rejects its title or description, or when it is a command of type 3 or 9 whose mode
            // is 12. The cached widget was already detached above, so a skipped child also leaves
            // a panel it was in before.
            if ( evaluateCondition(component.title, values) ||
                 !FeatureCheck.isAvailable(component.title) ||
                 !FeatureCheck.isAvailable(component.description) ||
                 (((component.type == 3) || (component.type == 9)) &&
                  (((CommandComponent) component).mode == 12))
               ) {
                continue;
            }


            /* choose a widget based on type */
            switch (component.type) {
            // Nested containers get applyStyles false and the parent's table, so styles are
            // converted only once per build.
            case 1:
                ContainerComponent child = (ContainerComponent) component;
                curr = buildContainer(child, values, app, false, newStyles, cached);
                if (curr == null) {
                    continue;
                }
                // At the top level, a visible child container is not added to this panel. It is
                // made non-focusable, given the marker name and non-scrollable, and removed from
                // the host when there is one. Below the top level, a nested container with no
                // children is dropped, and any other is added non-scrollable.
                if (applyStyles && child.visible) {
                    curr.setFocusable(false);
                    curr.setName("ComponentBuilderBaseContainer");

                    if (app != null) {
                        app.removeItem(curr);
                    }

                    ((Panel) curr).setScrollable(false);
                    continue;
                }
                else if ( ((Panel) curr).getChildCount() == 0 ) {
                        continue;
                    }
                    else {
                        ((Panel) curr).setScrollable(false);
                    }

                    break;
                // A command flagged confirm is only resolved into a Command: no widget is added
                // for it and the returned Command is not kept. Otherwise the command becomes a
                // Button.
                case 3:
                    CommandComponent bc = (CommandComponent) component;
                    if (bc.confirm) {
                        resolveComponent(bc, values, app);
                        continue;
                    }

                    curr = buildPanelItem(bc, values, app);

                    break;
                case 4:
                    IconComponent ic = (IconComponent) component;
                    LocationItem item = null;

                    // The host's current target supplies the icon when iconIndex is 4.
                    if (app != null) {
                        item = app.getTarget();
                    }

                    // A null label means the image for iconIndex 2 could not be loaded, and the
                    // child is skipped. iconIndex 3 also hands the label and the icon path to the
                    // host's showMessage, with an '@' reference resolved through values. iconIndex
                    // 5 hands the label to showNotice.
                    curr = buildLabel(ic, values, item, cached);
                    if (curr == null) {
                        continue;
                    }
                    else if (ic.iconIndex == 3) {
                        String iconPath = ic.iconPath;
                        if ( ic.iconPath != null && app != null ) {
                            if (!(values == null) && ic.iconPath.indexOf("@") == 0) {
                                key = ic.iconPath.substring(1);
                                iconPath = (String) values.get(key);
                                if (iconPath == null) {
                                    iconPath = ic.iconPath;
                                }
                            }
                            app.showMessage( (Drawable)curr, iconPath);
                        }
                    } else if (ic.iconIndex == 5) {
                        if ( app != null )
                            app.showNotice( (Drawable)curr );
                    }
                    break;

                case 5:
                    curr = buildLabel((ChoiceComponent) component, values, cached);
                    break;

                case 6:
                    curr = buildIconLabel((EditComponent) component, values, cached);

                    break;

                case 7:
                    // Type 7 uses the component's width field to pick a fixed widget arrangement
                    // and yields null without a host.
                    curr = createSpecialComponent(component, app);

                    break;

                // Type 8 builds a text field whose hint has its '@' references replaced, and
                // registers it with the host under the description's text. The host is called
                // without a null check here, so this type needs a non-null app.
                case 8:
                    LabelComponent lc = (LabelComponent) component;

                    String hint = lc.icon;

                    ModeTextField mf = null;
                    String name = lc.text;

                    hint = substituteReferences(hint, "", values);

                    mf = new ModeTextField();
                    mf.resetCursor(true);
                    mf.clearPendingReset();
                    mf.setHint(hint);
                    mf.setFocusEnabled(true);

                    app.showItem(mf, name);
                    curr = mf;

                    break;

                // Type 9 follows the same confirm rule as type 3 but builds a DirectionalItem
                // instead of a Button.
                case 9:
                    CommandComponent textCommand = (CommandComponent) component;
                    if (textCommand.confirm) {
                        resolveComponent(textCommand, values, app);
                        continue;
                    }
                    curr = buildTextItem(textCommand, values, app);
                    break;

                case 10: /* type = "link" */

                    LinkComponent link = (LinkComponent) component;

                    String url = link.url;

                    // The URL has its '@' references replaced before it goes into a three-item
                    // ToggleItem, whose checked state follows the confirm flag. The item is
                    // registered with the host under title2, so app must not be null here.
                    url = substituteReferences(url, "", values);

                    int n = 3;
                    ToggleItem linkItem = new ToggleItem(link.tooltip, n);
                    linkItem.addSizedItem(2, url, 1, 1);
                    linkItem.setChecked(link.confirm);

                    app.showItem(linkItem, link.title2);
                    curr = linkItem;

                    break;

                default:
                    break;
                }

                // Post-processing for each built widget covers naming, the marker name for visible
                // descriptions, placement and focus.
                if (curr != null) {
                    if (component.tooltip != null) {
                        String sKey = component.tooltip;

                        curr.setName(sKey);
                    }
                    else if ((component.type != 5) && (component.width != 1)) {
                        String sKey = component.tooltip;

                        curr.setName(sKey);

                        lastKey = sKey;
                    }

                    if ((lastKey != null) &&
                                      ((ci = ConfigStore.getInstance().lookup(lastKey)) != null) &&
                                      (newStyles != null)) {
                        newStyles.get(lastKey);
                    }

                    // A visible description overrides the name set above with the shared marker
                    // name.
                    if (component.visible) {
                        curr.setName("ComponentBuilderBaseContainer");
                    }

                    // In BorderLayout mode the child's hint picks the region, and a null or
                    // unrecognised hint places it in Center. Example: hint "south" adds to region
                    // "South", while hint "top" adds to "Center".
                    if (region) {      // if using BorderLayout
                        String selection = "Center";

                        app.ui.component.Component ec = component;

                        // These are the names of the regions.

                        if (ec.hint == null) {
                            selection = "Center";
                        }
                        else if (ec.hint.equals("center")) {
                            selection = "Center";
                        }
                        else if (ec.hint.equals("south")) {
                            selection = "South";
                        }
                        else if (ec.hint.equals("north")) {
                            selection = "North";
                        }
                        else if (ec.hint.equals("west")) {
                            selection = "West";
                        }
                        else if (ec.hint.equals("east")) {
                            selection = "East";
                        }
                        else if (ec.hint.equals("centerToDisplay")) {
                            selection = "CenterToDisplay";
                        }

                        c.addToRegion(selection, curr);
                    }
                    else {
                        c.addComponent(curr);
                    }


                    // Focus is set in two steps. Command, text and input types in a
                    // non-transparent container are first made focusable. The block after that
                    // sets focus again for every type other than 5 from the description's
                    // focusable flag, so that flag has the last word for them. A type 5 TextArea
                    // ends up non-focusable.
                    if (!base.transparent &&
                                      ( (component.type == 3) ||
                                       (component.type == 9) || (component.type == 8) )
                                       ) {
                        curr.setFocusable(true);
                    }

                    if (component.type == 5) {
                        if (curr instanceof TextArea) {
                            ((TextArea) curr).setFocusable(false);
                        }
                    }
                    else if (component.focusable) {
                        curr.setFocusable(true);
                    }
                    else {
                        curr.setFocusable(false);
                    }
                }
            }

    // The panel is returned even when no child was added; the caller drops an empty nested panel.
    return c;
        }


        /**
         * Builds the icon label for type 4 and returns null only when iconIndex is 2 and the image
         * cannot be loaded. iconIndex 4 takes the target item's icon, 2 loads the path from
         * ImageCache, 3 uses the shared placeholder bitmap, and any other index leaves the icon
         * null. A path starting with '@' is looked up in values and falls back to the literal text
         * when the key is missing.
         */
        private static Drawable buildLabel(IconComponent ic, Hashtable values, LocationItem item, boolean cached) {
            String key = null;
            String iconPath = null;

            ToolkitImage image = null;

            if (ic.iconIndex == 4) {
                if (item != null) {
                    image = item.getIcon((byte) 1);
                }
            }
            else if ((ic.iconIndex == 2) || (ic.iconIndex == 3)) {
                iconPath = ic.iconPath;
                if (iconPath != null) {
                    if ((values != null) &&
                                      ic.iconPath.indexOf("@") == 0) {
                        key = ic.iconPath.substring(1);
                        iconPath = (String) values.get(key);
                        if (iconPath == null) {
                            iconPath = ic.iconPath;
                        }
                    }

                    if (ic.iconIndex == 2) {
                        // Loading errors are printed and treated as a missing image, which makes
                        // the caller skip the child.
                        try {
                            image = ImageCache.getImage(iconPath, false);
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (image == null) {
                            return null;
                        }
                    }
                    else if (ic.iconIndex == 3) {
                        image = BitmapCache.placeholder;
                    }
                }
            }


            // A cached label is reused and only its icon and alignment are updated, so a rebuild
            // changes the existing widget in place.
            Drawable label = (Drawable) ic.tag;

            if (label == null) {
                label = new AnimatedLabel("");

                if (cached) {
                    ic.tag = (Object) label;
                }
            }

            label.setIcon(image);

            // Priority 101 gives alignment 4, 102 gives 3, and any other priority gives 1.
            int align = 1;

            switch (ic.priority) {
            case 101:
                align = 4;
                break;
            case 102:
                align = 3;
                break;
            }

            label.setAlign(align);
            return label;
        }

        /**
         * Builds a text label with an optional image for type 6. label2 must not be null, since
         * its first character is checked for '@' whenever values is given. The image is loaded
         * from defaultValue only when maxLength is 2; a failed load leaves the label without an
         * icon instead of dropping it.
         */
        private static Drawable buildIconLabel(EditComponent ec, Hashtable values, boolean cached) {
            String key = null;
            String labelText = ec.label2;

            if ((values != null) &&
                              ec.label2.indexOf("@") == 0) {
                key = ec.label2.substring(1);
                labelText = (String) values.get(key);
                if (labelText == null) {
                    labelText = ec.label2;
                }
            }

            ToolkitImage image = null;

            if (ec.maxLength == 2) {
                try {
                    image = ImageCache.getImage(ec.defaultValue, false);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // A new label starts with the image and empty text. Text and icon are then set again
            // below for new and cached labels alike.
            Drawable label = (Drawable) ec.tag;

            if (label == null) {
                label = new AnimatedLabel(image);
                label.setText("");

                if (cached) {
                    ec.tag = (Object) label;
                }
            }

            label.setText(labelText);
            label.setIcon(image);

            int align = 1;

            switch (ec.priority) {
            case 101:
                align = 4;
                break;
            case 102:
                align = 3;
                break;
            }

            label.setAlign(align);
            // Alignment follows the same priority mapping as the icon label, and the multiline
            // flag is copied from the description.
            label.setMultiline(ec.multiline);

            return label;
        }


        /**
         * Turns a confirm-flagged command into a Command without building a widget. The literal
         * command "---" returns the shared blank command before any lookup. Otherwise an '@'
         * command text is resolved through values, falling back to the literal. cc.command must
         * not be null here.
         */
        private Command resolveComponent(CommandComponent cc, Hashtable values, ScreenHost app) {
            String key = null;
            String commandText = null;

            commandText = cc.command;
            if (commandText.equals("---")) { // blank means just that
                return BaseScreen.blankCommand;
            }

            if ((values != null) && cc.command.indexOf("@") == 0) {
                key = cc.command.substring(1);
                commandText = (String) values.get(key);
                if (commandText == null) {
                    commandText = cc.command;
                }
            }

            LocationItem item = null;

            if (app != null) {
                item = app.getTarget();
            }

            return createComponent(commandText, null, cc, values, item, app);
        }

        /**
         * Maps cc.mode to a Command. The action text is resolved through context when it starts
         * with '@' and is passed as key to the factory for the modes that take one. context is
         * dereferenced without a check in that case, so it must be non-null when the action starts
         * with '@'. The result is never null, because unmatched modes fall back to a
         * PayloadAction.
         */
        private Command createComponent(String text, ToolkitImage icon, CommandComponent cc, Hashtable context, LocationItem target, ScreenHost app) {
            byte mode = cc.mode;
            MenuManager manager = MenuManager.getInstance();
            if (text == null) {
                text = "";
            }

            String key = null;
            String key2 = null;
            key = (cc.action != null) ? cc.action : null;
            key2 = key;

            if ((key != null) && (key.indexOf("@") == 0)) {
                key2 = (String) context.get(key.substring(1));
                if (key2 == null) {
                    key2 = key;
                }
            }

            key = key2;
            Command command = null;

            // Each listed mode creates the item through MenuManager with a fixed item id; some
            // receive the resolved key and the others get null.
            switch (mode) {
            case 2:
                command = manager.createItem(100017, text, icon, target, key);
                break;
            case 3:
                command = manager.createItem(100007, text, icon, target, null);
                break;
            case 4:
                command = manager.createItem(100006, text, icon, target, null);
                break;
            case 5:
                command = manager.createItem(100011, text, icon, target, null);
                break;
            case 7:
                command = manager.createItem(100018, text, icon, target, key);
                break;
            // Mode 8 carries the description's extras as payload and adds the host's target under
            // "LOC_KEY" when the target has attributes; that put assumes the payload is a
            // Hashtable.
            case 8:
                command = new PayloadAction(manager.getApp(), text, icon, mode, false);

                if (cc != null) {
                    ((PayloadAction) command).payload = cc.extras;
                }

                if (app != null) {
                    LocationItem item = app.getTarget();

                    if ((item != null) && (item.attributes != null)) {
                        ((Hashtable) ((PayloadAction) command).payload).put("LOC_KEY", item);
                    }
                }

                break;
            // Mode 9 also shows the key as the host's title, so it needs a non-null app.
            case 9:
                command = manager.createItem(100016, text, icon, target, key);
                app.showTitle(key);

                break;
            case 10:
                command = new PayloadAction(manager.getApp(), text, icon, mode, target, key, true);
                break;
            case 12:
                command = manager.createItem(100010, text, icon, target, null);
                break;
            case 16:
                command = new Command(text, 100057);

                break;
            case 27:
                command = new PayloadAction(manager.getApp(), text, icon, mode, target, key, true);
                break;
            case 28:
                command = manager.createItem(100037, text, icon, target, key);
                break;
            case 29:
                command = manager.createItem(100045, text, icon, target, key);
                break;
            }

            // A second table of modes is tried only when the first switch produced nothing.
            if ((mode != 0) && (command == null)) {
                switch (mode) {
                case 22:
                    command = manager.createItem(100015, text, icon, target, key);
                    break;
                case 23:
                    command = manager.createItem(100012, text, icon, target, key);
                    break;
                case 25:
                    command = manager.createItem(100014, text, icon, target, key);
                    break;
                case 26:
                    command = manager.createItem(100033, text, icon, target, key);
                    break;
                }

            }

            // Anything still unmatched, mode 0 included, becomes a PayloadAction with the mode
            // recorded.
            if (command == null) {
                command = new PayloadAction(manager.getApp(), text, icon, mode, false);
            }

            return command;
        }

        /**
         * Builds the DirectionalItem for type 9. The command text is resolved through values, and
         * so is the image path taken from target when timeout is 2; '@' references fall back to
         * the literal text. A failed image load is printed and leaves no image. The host supplies
         * the target item for createComponent and the listener for the item.
         */
        private DirectionalItem buildTextItem(CommandComponent cc, Hashtable values, ScreenHost app) {
            String key = null;
            String commandText = null;

            commandText = cc.command;

            if ((values != null) &&
                              cc.command != null &&
                              cc.command.indexOf("@") == 0) {
                key = cc.command.substring(1);
                commandText = (String) values.get(key);
                if (commandText == null) {
                    commandText = cc.command;
                }
            }

            ToolkitImage image = null;

            if ((cc.timeout == 2) && (cc.target != null)) {
                String imagePath = cc.target;

                if ((values != null) && cc.target.indexOf("@") == 0) {
                    key = cc.target.substring(1);
                    imagePath = (String) values.get(key);
                    if (imagePath == null) {
                        imagePath = cc.target;
                    }
                }

                try {
                    image = ImageCache.getImage(imagePath, false);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }

            LocationItem item = null;

            if (app != null) {
                item = app.getTarget();
            }

            Command command = createComponent(commandText, image, cc, values, item, app);

            CommandListener listener = null;

            if (app != null) {
                listener = app.getEvents();
            }

            // Alignment defaults to 2; priority 100 gives 3 and 102 gives 4.
            int align = 2;
            switch (cc.priority) {
            case 100:
                align = 3;
                break;
            case 102:
                align = 4;
                break;
            }

            String lastKey = cc.tooltip;

            DirectionalItem ab = new DirectionalItem(command, listener, lastKey);

            // An empty command label counts as no label, and only a non-empty label is added.
            String label = command.getLabel();
            boolean labelSet = false;

            if (label.length() > 0) {
                labelSet = true;
            }

            // maxWidth 8 lays out label and image directly in the item. The image goes to position
            // 4, or to 3 when the label is already at 4, or to 2 when there is no label. Example:
            // priority 102 with label "Go" and an image puts the label at 4 and the image at 3.
            if (cc.maxWidth == 8) {
                if (labelSet) {
                    ab.addItem(align, label, 1);
                }

                if (image != null) {
                    int imageLoc = 4;

                    if (labelSet) {
                        if (4 == align) {
                            imageLoc = 3;
                        }
                    }
                    else {
                        imageLoc = 2;
                    }

                    ab.addImage(imageLoc, image);
                }
            }
            else {
                // Any other maxWidth is used as a layout mode for an inner panel holding the image
                // and then the label. These are named by the tooltip with ".img" and ".text"
                // appended.
                LayoutManager complexLayout = createLayout(cc.maxWidth);
                Panel labeledImage = new Panel(complexLayout);

                AnimatedLabel mfi = null;
                if (image != null) {
                    mfi = new AnimatedLabel(image);
                    mfi.setName( ((app.ui.component.Component) cc).tooltip + ".img");
                    labeledImage.addComponent(mfi);

                }

                if (labelSet) {
                    AnimatedLabel mfl = new AnimatedLabel(label);
                    mfl.setName( ((app.ui.component.Component) cc).tooltip + ".text");


                    labeledImage.addComponent(mfl);
                }


                ab.addComponent(2, labeledImage);
            }

            // The host's listener is attached only to PayloadAction commands whose active flag is
            // false.
            if ((command instanceof PayloadAction) &&
                              !((PayloadAction) command).active &&
                              (listener != null)) {
                ab.addListener(listener);
            }



            return ab;
        }

        /**
         * Builds the Button for type 3 with the same text and image resolution as the type 9 item.
         * The button's kind comes from the priority: 101 gives 4, 102 gives 3, and any other value
         * gives 1.
         */
        private Button buildPanelItem(CommandComponent ac, Hashtable values, ScreenHost app) {
            String key = null;
            String commandText = null;

            commandText = ac.command;
            if ((values != null) &&
                              ac.command != null &&
                              ac.command.indexOf("@") == 0) {
                key = ac.command.substring(1);
                commandText = (String) values.get(key);
                if (commandText == null) {
                    commandText = ac.command;
                }
            }

            ToolkitImage image = null;

            if ((ac.timeout == 2) && (ac.target != null)) {
                String imagePath = ac.target;

                if ((values != null) && ac.target.indexOf("@") == 0) {
                    key = ac.target.substring(1);
                    imagePath = (String) values.get(key);
                    if (imagePath == null) {
                        imagePath = ac.target;
                    }
                }

                try {
                    image = ImageCache.getImage(imagePath, false);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }

            LocationItem item = null;

            if (app != null) {
                item = app.getTarget();
            }

            Command command = createComponent(commandText, image, ac, values, item, app);

            CommandListener listener = null;

            if (app != null) {
                listener = app.getEvents();
            }

            Button c = null;

            c = new Button(command);

            if (((command instanceof PayloadAction)) &&
                              !((PayloadAction) command).active &&
                              (listener != null)) {
                c.addListener(listener);
            }

            int n = 1;

            switch (ac.priority) {
            case 101:
                n = 4;
                break;
            case 102:
                n = 3;
                break;
            default:
                break;

            }

            c.setKind(n);

            return c;
        }

        // Replaces tokens starting with '@' by their entries in values.
        private static String substituteReferences(String input, String delim, Hashtable values) {
            // Text without any '@' is returned as it is, before the tokenizer is built. Otherwise
            // values must be non-null, since each '@' token is looked up in it.
            if (input.indexOf("@") == -1) {
                return input;
            }

            DelimTokenizer tokens = new DelimTokenizer(input, delim, true);

            StringBuffer sb = new StringBuffer(input.length());
            String tag = null;
            String value = null;

            while (tokens.hasMoreElements()) {
                String token = tokens.nextToken();

                // A token whose key is missing is dropped from the output instead of being kept as
                // the literal reference. Example: with city→"Oslo" the token "@city" appends
                // "Oslo", and with city absent it appends nothing.
                if (token.indexOf("@") == 0) {
                    tag = token.substring(1);
                    value = (String) values.get(tag);

                    if (value != null) {
                        sb.append(value);
                    }
                }
                else {
                    sb.append(token);
                }
            }

            return sb.toString();
        }

        /**
         * Puts a space after each comma that is directly followed by a character other than a
         * space, newline, carriage return or form feed; input must not be null. The buffer is
         * twice the input length, which is enough because each input character writes at most two.
         * The loop stops one short of the end so arr[i + 1] stays in range, and the last character
         * is copied afterwards without a check, so a final comma gets no space.
         */
        private static String insertSpaceAfterCommas(String input) {
            if (input.length() == 0) {
                return input;
            }

            char arr[] = input.toCharArray();
            char buf[] = new char[arr.length << 1];
            int c = 0;

            for (int i = 0; i < arr.length - 1; i++, c++) {
                buf[c] = arr[i];
                switch (arr[i]) {
                case ',':
                    char next = arr[i + 1];
                    if ((next != '\n') &&
                                      (next != '\f') &&
                                      (next != '\r') &&
                                      (next != ' ')) {
                        // The comma is written again at the same slot, c advances, and the space
                        // lands in the next slot; the loop's own c++ then moves past it. Example:
                        // "a,b" puts 'a' at 0, ',' at 1, ' ' at 2 and, after the loop, 'b' at 3,
                        // giving "a, b".
                        buf[c++] = arr[i]; // put back the comma
                        buf[c] = ' ';     // insert a space
                    }

                    break;

                default:
                    break;
                }
            }

            buf[c] = arr[arr.length - 1];

            // c indexes the last written slot, so the length is c + 1.
            String output = new String(buf, 0, c+1);

            return output;
        }


        /**
         * Builds the TextArea for type 5. When values is present, '@' references in text are
         * replaced using cc.value as the delimiter. The flags combine bit 2 for priority 101 and
         * bit 4 for the checked flag, so both together give 6.
         */
        private static TextArea buildLabel(ChoiceComponent cc, Hashtable values, boolean cached) {
            String label = null;


            label = cc.text;

            if (values != null) {
                label = substituteReferences(cc.text, cc.value, values);
            }

            int style = 0;

            if (cc.priority == 101) {
                style |= 2;
            }

            if (cc.checked) {
                style |= 4;
            }

            label = insertSpaceAfterCommas(label);

            TextArea textArea = null;

            // A cached TextArea is reused and every setting is applied again, so a rebuild
            // refreshes text and limits in place.
            if (cc.tag == null) {
                textArea = new TextArea();

                if (cached) {
                    cc.tag = (Object) textArea;
                }
            }
            else {
                textArea = (TextArea) cc.tag;
            }

            // The line limit comes from mode and the auto-grow switch from selectable.
            textArea.setMaxLines(cc.mode);
            textArea.setColumns(0);
            textArea.setFlags(style);
            textArea.setAutoGrow(cc.selectable);

            // An align of 0 gives a maximum height of 500; any other value is used as the height.
            textArea.setMaxHeight( (cc.align == 0) ? 500 : (int) cc.align );
            textArea.setName(cc.tooltip);
            textArea.setText( label );

            textArea.setFocusEnabled(false);

            return textArea;
        }


        /**
         * Builds the fixed widget arrangements for type 7, picked by the description's width. It
         * returns null without a host or for any width other than 1 or 2.
         */
        private static Component createSpecialComponent(app.ui.component.Component component,ScreenHost app) {
            if (app == null) {
                return null;
            }

            Component curr = null;

            switch (component.width) {
            case 1:
                // The gap passed to FlowLayout is the negated configured overlap. Example: an
                // overlap of 10 gives a gap of -10.
                ConfigStore store = ConfigStore.getInstance();
                int packing = store.getInt( "WeatherComponent", "overlap");
                // The entries stand side by side, each overlapping the one before by the overlap.
                Panel absPanel = new Panel(new FlowLayout(FlowLayout.X_AXIS, -packing));

                // Three weather widgets are added, each disabled and not focusable, and the host
                // wraps the row before it is returned.
                for (int i = 0; i < 3; i++) {
                    Component wd = new WeatherComponent(true);
                    wd.setEnabled(false);
                    wd.setFocusable(false);

                    absPanel.addComponent(wd);
                }

                absPanel.setFocusable(false);

                curr = app.wrapPanel(absPanel);

                break;

            // Width 2 places one focusable 150 by 150 button with empty text in the Center region.
            // It is painted through the host's painter as its style listener and gets border style
            // 3 and kind 3.
            case 2:
                Panel backdrop = new Panel(new BorderLayout());

                Button b = new Button();
                b.setText("");

                app.ui.widget.Painter ts = app.getContext();

                b.getStyle().setListener(ts);
                b.getStyle().setBorder(Border.of(3));
                b.setPreferredSize(new app.ui.widget.geom.Dimension(150, 150));
                b.setFocusable(true);

                b.setKind(3);

                backdrop.addToRegion("Center", b);

                curr = backdrop;

                break;

            default: break;
            }

            return curr;
        }

        /**
         * Maps a layout mode to a new layout manager: 1 and 6 give a default grid, 5 and 7 grids
         * constructed with 3 and 4, 2 a vertical flow, 3 a horizontal flow, 8 a centred layout and
         * 4 a BorderLayout. Any other mode returns null, which makes buildContainer drop the
         * container.
         */
        private static LayoutManager createLayout(int layoutMode) {
            LayoutManager layout = null;

            switch (layoutMode) {
            case 1: // grid
            case 6:
                layout = new GridLayout();
                break;

            case 2:
                layout  = new FlowLayout(FlowLayout.Y_AXIS);
                break;

            case 3:
                layout = new FlowLayout(FlowLayout.X_AXIS);
                break;

            case 5:
                layout = new GridLayout(3);
                break;

            case 7:
                layout = new GridLayout(4);
                break;

            case 8:
                layout = new CenterLayout();
                break;

            case 4:
                layout = new BorderLayout();
                break;

            default: break;
            }

            return layout;
        }

    }
