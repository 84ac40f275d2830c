/*
 * Holds a two-level dropdown selection: a layer 1 option (an action kind) and a layer 2 option
 * inside it, each picked by key from a map that fromJson builds from the block's "layer1" JSON
 * array. UI code reads display text through the get...Display methods and writes selections
 * through the setSelected... methods, which fire a value change. The two selected keys are the
 * shared state. getSerializedValue turns them into a "layer1,layer2" string, and setFromString
 * parses such a string back, rewriting the layer 2 list for face-recognition and listen actions so
 * that their free text survives the round trip.
 */
package com.google.blockly.model;

import android.text.TextUtils;
import android.util.Log;

import com.google.blockly.utils.BlockLoadingException;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class represents a field with a dropdown box with two levels.
 * Layer 1 keys: TouchAction, MCFaceRecognitionAction, ListenAction, OtherAction
 */
public class FieldMCCondition extends Field {

    private static final String TAG = "FieldMCCondition";

    /**
     * Copied from the JSON "block1" attribute (and mBlockType2 from "block2") and only handed back
     * by the getters; optString makes a missing attribute an empty string.
     */
    private String mBlockType1;

    private String mBlockType2;

    /**
     * The two selected keys are the field's whole value; the layer 2 key is only ever looked up
     * inside the list of the layer 1 option whose key equals mSelectedLayer1Key.
     */
    private String mSelectedLayer1Key = null;
    private String mSelectedLayer2Key = null;

    // Wrapper for all options
    private Options mOptions;

    /**
     * Private constructor to create new object from parameters
     * @param name field name.
     * @param blockType1 first block type.
     * @param blockType2 second block type.
     * @param options layer 1 options mapped to their layer 2 options.
     */
    private FieldMCCondition(
            String name, String blockType1, String blockType2,
            LinkedHashMap<Option, LinkedList<Option>> options) {
        super(name, 24);
        mBlockType1 = blockType1;
        mBlockType2 = blockType2;
        mOptions = new Options(options);
        mOptions.showOptions();
        // The selection starts at TouchAction with layer 2 key "0" whatever options were loaded,
        // so a fresh field serializes as "TouchAction,0".
        mSelectedLayer1Key = "TouchAction";
        mSelectedLayer2Key = "0";
    }

    /**
     * Constructs a new field from the parameters deserialized from a block.
     *
     * @param json The parameters for a field.
     */
    public static FieldMCCondition fromJson(JSONObject json) throws BlockLoadingException {
        String name = json.optString("name");
        Log.d(TAG, "fromJson name:" + name);
        if (TextUtils.isEmpty(name)) {
            throw new BlockLoadingException(
                    "field_colour \"name\" attribute must not be empty.");
        }

        // optString returns "" for missing attributes, so these never throw.
        String blockType1 = json.optString("block1");
        String blockType2 = json.optString("block2");

        // Stays null when "layer1" is absent; the Options constructor then substitutes an empty
        // map, so every lookup finds nothing.
        LinkedHashMap<Option, LinkedList<Option>> options = null;
        String optionKey1 = null;
        String optionValue1 = null;
        String optionKey2 = null;
        String optionValue2 = null;
        JSONArray optionsArray1 = json.optJSONArray("layer1");

        if (optionsArray1 != null) {
            int arrayLength1 = optionsArray1.length();
            options = new LinkedHashMap<>();

            // Each item in 'layer1' is an object with a key, a value and a 'layer2' array of
            // two-element [key, value] arrays.
            int i = 0;
            for (i = 0; i < arrayLength1; i++) {
                JSONObject optionItem1 = null;
                // Reset for every item so that a skipped item cannot reuse the key and value of
                // the previous one.
                optionKey1 = null;
                optionValue1 = null;
                JSONArray optionsArray2 = null;
                try {
                    optionItem1 = optionsArray1.getJSONObject(i);
                } catch (JSONException e) {
                    // This is only triggered by a developer, so it won't be tested.
                    throw new BlockLoadingException("Error reading dropdown options.", e);
                }

                // Only objects with exactly three members (key, value, layer2) are read. With any
                // other count, the item is skipped.
                if((optionItem1 != null) &&
                        (optionItem1.length() == 3)) {
                    optionKey1 = optionItem1.optString("key");
                    optionValue1 = optionItem1.optString("value");
                    // "layer2" may be missing, and then the option is stored with a null list.
                    optionsArray2 = optionItem1.optJSONArray("layer2");

                    if (TextUtils.isEmpty(optionKey1) || TextUtils.isEmpty(optionValue1)) {
                        throw new BlockLoadingException("Option values may not be empty");
                    }
                    Log.d(TAG, "fromJson layer1 key:" + optionKey1 + " layer1 value:" + optionValue1);
                }

                // Only a skipped item leaves the key null here, because empty keys and values have
                // already thrown above.
                if (optionKey1 == null) {
                    continue;
                }
                LinkedList<Option> layer2Option = null;
                // Without a layer2 array the map value stays null, and the Options getters treat
                // that as an empty list.
                if (optionsArray2!=null) {
                    layer2Option = new LinkedList<Option>();
                    for (int j = 0; j < optionsArray2.length(); j++) {
                        JSONArray optionItem2 = null;
                        try {
                            optionItem2 = optionsArray2.getJSONArray(j);
                        } catch (JSONException e) {
                            // This is only triggered by a developer, so it won't be tested.
                            throw new BlockLoadingException("Error reading dropdown options.", e);
                        }
                        // Entries that are not exactly [key, value] are dropped silently, whereas
                        // an empty key aborts the whole load.
                        if((optionItem2 == null) ||
                                (optionItem2.length()!=2) ) {
                            continue;
                        }
                        try {
                            optionKey2 = optionItem2.getString(0);
                            optionValue2 = optionItem2.getString(1);
                            Log.d(TAG, "fromJson layer2 key:" + optionKey2 + " layer2 value:" + optionValue2);
                            // Only the key is checked; an empty display text is accepted.
                            if (TextUtils.isEmpty(optionKey2)) {
                                throw new BlockLoadingException("Option values may not be empty");
                            }
                            layer2Option.add(new Option(optionKey2, optionValue2));

                        } catch (JSONException e) {
                            // This is only triggered by a developer, so it won't be tested.
                            throw new BlockLoadingException("Error reading layer2Option values.",
                                    e);
                        }
                    }
                }

                //Layer2 list to be added to options
                options.put(new Option( optionKey1, optionValue1 ) , layer2Option);
            }
        }

        return new FieldMCCondition(name, blockType1, blockType2, options);
    }

    public String getSelectedLayer1Key () {
        Log.d(TAG, "getSelectedLayer1Key");
        return mSelectedLayer1Key;
    }

    /**
     * Maps the selected layer 1 key to its index.
     */
    public int getSelectedLayer1KeyToInt () {
        // Unknown keys fall through to 0, the same index as TouchAction.
        int layer1KeyValue = 0;
        Log.d(TAG, "getSelectedLayer1Key");
        switch (mSelectedLayer1Key) {
            case "TouchAction":
                layer1KeyValue = 0;
                break;
            case "MCFaceRecognitionAction":
                layer1KeyValue = 1;
                break;
            case "ListenAction":
                layer1KeyValue = 2;
                break;
            case "OtherAction":
                layer1KeyValue = 3;
                break;
            default:
                break;
        }
        return layer1KeyValue;
    }

    public String getSelectedLayer2Key () {
        return mSelectedLayer2Key;
    }

    /**
     * Returns the index of mSelectedLayer2Key within the layer 2 options of the selected
     * layer 1 key, or 0 if not found.
     */
    public int getSelectedLayer2KeyToInt () {
        Log.d(TAG, "getSelectedLayer2KeyToInt: mSelectedLayer1Key:" +mSelectedLayer1Key );
        // Returns the position of the selected key in the list, not the key parsed as a number.
        // With keys "0", "1", "2" and a selected key "2" it returns 2. After
        // setSelectedLayer2ValueByKey, keys and positions coincide.
        for (Option layer1Option : mOptions.mOptionList.keySet()) {
            if (!layer1Option.key.equals(mSelectedLayer1Key)) {
                continue;
            }
            LinkedList<Option> layer2Option = mOptions.mOptionList.get(layer1Option);
            for (int i = 0 ; i <layer2Option.size(); i++) {
                Log.d(TAG, "getSelectedLayer2KeyToInt: layer2Option.get(i).value:" + layer2Option.get(i).value
                        + " mSelectedLayer2Key:" + mSelectedLayer2Key);
                if (layer2Option.get(i).key.equals(mSelectedLayer2Key)) {
                    return i;
                }
            }
        }
        // No match also gives 0, which cannot be told apart from a match on the first entry.
        return 0;
    }

    /**
     * Selects the layer 1 key whose value matches and resets the layer 2 key.
     * @param selectedLayer1Value
     */
    public void setSelectedLayer1KeyByValue (String selectedLayer1Value) {
        Log.d(TAG, "setSelectedLayer1KeyByValue selectedLayer1Value:"
                + selectedLayer1Value);
        // Matches on display text, not key, and the first layer 1 option with that text wins.
        for (Option layer1Option : mOptions.mOptionList.keySet()) {
            if (layer1Option.value.equals(selectedLayer1Value)) {
                mSelectedLayer1Key = layer1Option.key;
                //Set the second layer(Without any information)
                mSelectedLayer2Key = "0";
                break;
            }
        }
        // Fires with empty old and new values even when no option matched and the selection is
        // unchanged.
        fireValueChanged("", "");
    }

    public void setSelectedLayer2KeyByValue (String selectedLayer2Value) {
        Log.d(TAG, "setSelectedLayer2KeyByValue selectedLayer2Value:" + selectedLayer2Value);
        // Only the first layer 1 option whose key equals the selected key is searched, because the
        // break after its list ends the outer loop.
        for (Option layer1Option : mOptions.mOptionList.keySet()) {
            if (!layer1Option.key.equals(mSelectedLayer1Key)) {
                continue;
            }
            LinkedList<Option> layer2Option = mOptions.mOptionList.get(layer1Option);
            // There is no break here, so if several layer 2 options share the text, the key of the
            // last one is kept.
            for (Option layer2OptionItem : layer2Option) {
                if (layer2OptionItem.value.equals(selectedLayer2Value)) {
                    Log.d(TAG, "setSelectedLayer2KeyByValue selectedLayer2Value:" + selectedLayer2Value);
                    mSelectedLayer2Key = layer2OptionItem.key;
                }
            }
            break;
        }
        fireValueChanged("", "");
    }

    /**
     * Renames rather than selects: the display text of the selected layer 2 option is replaced.
     * This changes what getLayer2DisplayTitle and the face-recognition and listen serializations
     * return.
     */
    public void setSelectedLayer2Value(String selectedLayer2Value) {
        Log.d(TAG, "setSelectedLayer2Value selectedLayer2Value:" + selectedLayer2Value);
        for (Option layer1Option : mOptions.mOptionList.keySet()) {
            if (!layer1Option.key.equals(mSelectedLayer1Key)) {
                continue;
            }
            LinkedList<Option> layer2Option = mOptions.mOptionList.get(layer1Option);
            for (Option layer2OptionItem : layer2Option) {
                if (layer2OptionItem.key.equals(mSelectedLayer2Key)) {
                    Log.d(TAG, "setSelectedLayer2Value selectedLayer2Value:" + selectedLayer2Value);
                    layer2OptionItem.value = selectedLayer2Value;
                }
            }
            break;
        }
        fireValueChanged("", "");
    }

    /**
     * Replaces the layer 2 list of every layer 1 option keyed selectedLayer1Key with options keyed
     * by position. For example, ["hi", "bye"] gives ("0","hi") and ("1","bye"). The list is
     * cleared in place, so the map keeps the same list object, and the selected layer 2 key is
     * left as it was.
     */
    public void setSelectedLayer2ValueByKey(String selectedLayer1Key, List<String> selectedLayer2Value) {
        Log.d(TAG, "setSelectedLayer2ValueByKey selectedLayer1Key:" + selectedLayer1Key + " selectedLayer2Value:" + selectedLayer2Value);
        for (Option layer1Option : mOptions.mOptionList.keySet()) {
            if (layer1Option.key.equals(selectedLayer1Key)) {
                LinkedList<Option> layer2OptionItems = mOptions.mOptionList.get(layer1Option);
                layer2OptionItems.clear();
                for (int i = 0; i < selectedLayer2Value.size(); i ++) {
                    layer2OptionItems.add(new Option(String.valueOf(i), selectedLayer2Value.get(i)));
                }
            }
        }
        fireValueChanged("", "");
    }

    /**
     * Returns the text of the option keyed "0" under layer1Key, which is the slot updateField
     * writes free text into; returns null if the layer 1 key or that option is missing.
     */
    public String getSelectedLayer2ValueByKey(String layer1Key) {
        Log.d(TAG, "getSelectedLayer2ValueByKey layer1Key:" + layer1Key);
        for (Option layer1Option : mOptions.mOptionList.keySet()) {
            if (layer1Option.key.equals(layer1Key)) {
                for (Option layer2Option : mOptions.mOptionList.get(layer1Option)) {
                    if (layer2Option.key.equals("0")) {
                        Log.d(TAG, "getSelectedLayer2ValueByKey layer1Key:" + layer1Key);
                        return layer2Option.value;
                    }
                }
            }
        }
        return null;
    }


    /**
     * Reverse lookup inside the selected layer 1 option: the key of the first layer 2 option whose
     * text equals layer2Value, otherwise "".
     */
    public String getSelectedLayer2KeyByValue(String layer2Value) {
        for (Option layer1Option : mOptions.mOptionList.keySet()) {
            if (!layer1Option.key.equals(mSelectedLayer1Key)){
                continue;
            }
            Log.d(TAG, "getSelectedLayer2KeyByValue layer1Option.key:" + layer1Option.key+
                    " layer1Option.value:" + layer1Option.value);
            for (Option layer2Option: mOptions.mOptionList.get(layer1Option)) {
                Log.d(TAG, "getSelectedLayer2KeyByValue layer2Option.key:" + layer1Option.key+
                        " layer1Option.value:" + layer2Option.value);
                if (layer2Option.value.equals(layer2Value)){
                    Log.d(TAG, "getSelectedLayer2KeyByValue layer2Option.key:" + layer2Option.key);
                    return layer2Option.key;
                }
            }
        }
        return "";
    }

    /**
     * Returns the live wrapper, so changes made through it alter this field without any
     * value-change event.
     */
    public Options getOptions() {
        Log.d(TAG, "getOptions");
        return mOptions;
    }

    public String getLayer1DisplayTitle() {
        Log.d(TAG, "getLayer1DisplayTitle mSelectedLayer1Key:" + mSelectedLayer1Key);
        // Null when the selected key is not among the loaded options.
        return mOptions.getLayer1Value(mSelectedLayer1Key);
    }

    public String getLayer2DisplayTitle() {
        Log.d(TAG, "getLayer2DisplayTitle mSelectedLayer1Key:" + mSelectedLayer1Key + " mSelectedLayer2Key:" + mSelectedLayer2Key);
        // Null when either selected key has no matching option.
        return mOptions.getLayer2Value(mSelectedLayer1Key, mSelectedLayer2Key);
    }

    public LinkedList<String> getLayer1DisplayList() {
        Log.d(TAG, "getLayer1DisplayList");
        // A new list in load order each call, so callers may modify it freely.
        return mOptions.getLayer1ValueList();
    }

    public LinkedList<String> getLayer2DisplayList(String key) {
        Log.d(TAG, "getLayer2DisplayList key:" + key);
        // Empty when the key is unknown or its layer 2 list is null.
        return mOptions.getLayer2ValueList(key);
    }

    public String getBlockType1() {
        Log.d(TAG, "getBlockType1");
        return mBlockType1;
    }

    public String getBlockType2() {
        Log.d(TAG, "getBlockType2");
        return mBlockType2;
    }

    /**
     * Builds the serialized form. TouchAction gives its layer 2 key, as in "TouchAction,3". Face
     * recognition and listen give the layer 2 display text instead of the key. OtherAction is
     * written under the name of its layer 2 action, as "WakeUpVoiceAction,0" or "PIRAction,1".
     */
    private String getSelectedValue() {
        String selectedValue = "";
        switch (mSelectedLayer1Key) {
            case "TouchAction":
                selectedValue = mSelectedLayer1Key + "," + mSelectedLayer2Key;
                break;
            case "MCFaceRecognitionAction":
                // updateField splits at the first comma only, so the text may contain commas.
                selectedValue = mSelectedLayer1Key + "," + getLayer2DisplayTitle();
                break;
            case "ListenAction":
                selectedValue = mSelectedLayer1Key + "," + getLayer2DisplayTitle();
                break;
            case "OtherAction":
                // Any OtherAction layer 2 key other than "0" or "1" serializes as "".
                switch (mSelectedLayer2Key) {
                    case "0":
                        //WakeUp Voice Action
                        selectedValue = "WakeUpVoiceAction," + mSelectedLayer2Key;
                        break;
                    case "1":
                        //PIR Action
                        selectedValue = "PIRAction," + mSelectedLayer2Key;
                        break;
                    default:
                        break;
                }
                break;
            // An unrecognised layer 1 key also serializes as "".
            default:
                break;
        }
        return selectedValue;
    }

    @Override
    public boolean setFromString(String newValue) {
        // Returns true whenever updateField returns normally.
        boolean successfullySet = false;
        try {
            Log.d(TAG, "FieldMCCondition setFromString:"+ newValue);
            updateField(newValue);
            successfullySet = true;
        } catch (IllegalArgumentException e) {
            // Ignore and leave the value unset.
        }
        return successfullySet;
    }

    private void updateField(String newValue) {
        Log.d(TAG, "updateField");
        String selectedLayer1Key = "";
        String selectedLayer2Key = "";

        // The value is split at the first comma only, so the layer 2 part may itself contain
        // commas. "TouchAction,3" gives layer 1 "TouchAction" and layer 2 "3".
        if ( newValue.split(",", 2).length == 1) { //e.g: WakeUp Voice Action, PIR Action
            // With no comma the layer 2 part stays "", so "PIRAction" alone still maps to
            // OtherAction with key "1" below.
            selectedLayer1Key = newValue.split(",", 2)[0];
        } else if (newValue.split(",", 2).length == 2) { // TouchAction, ListenAction, MCFaceRecognitionAction
            selectedLayer1Key = newValue.split(",", 2)[0];
            selectedLayer2Key = newValue.split(",", 2)[1];
        }
        // Assigned before the switch. An unrecognised name such as "Foo,2" is therefore kept as
        // the layer 1 key while the layer 2 key keeps its old value, and getSelectedValue then
        // yields "".
        mSelectedLayer1Key = selectedLayer1Key;

        switch (mSelectedLayer1Key) {
            case "TouchAction":
                mSelectedLayer2Key = selectedLayer2Key;
                break;
            // The text becomes the only option, "0", of that list and is selected, so
            // getLayer2DisplayTitle returns it on the next serialization: "ListenAction,hello,
            // world" round-trips unchanged.
            case "MCFaceRecognitionAction":
                mSelectedLayer2Key = "0";
                setSelectedLayer2ValueByKey("MCFaceRecognitionAction", Arrays.asList(selectedLayer2Key));
                break;
            case "ListenAction":
                mSelectedLayer2Key = "0";
                setSelectedLayer2ValueByKey("ListenAction", Arrays.asList(selectedLayer2Key));
                break;
            // These cases invert getSelectedValue's OtherAction branch. The layer 2 key comes from
            // the action name, not from the number after the comma, so "PIRAction,7" still selects
            // "1".
            case "WakeUpVoiceAction":
                //Change Layer1 Key to OtherAction
                mSelectedLayer1Key = "OtherAction";
                //Assign WakeUp Voice Action Key to Layer2 Key
                mSelectedLayer2Key = "0";
                break;
            case "PIRAction":
                //Change Layer1 Key to OtherAction
                mSelectedLayer1Key = "OtherAction";
                //Assign PIR Action Key to Layer2 Key
                mSelectedLayer2Key = "1";
                break;
            default:
                break;
        }
        // Fires once more after the inner setSelectedLayer2ValueByKey call has already fired for
        // face-recognition and listen values.
        fireValueChanged("", "");
    }

    @Override
    public String getSerializedValue() {
        String serializedRepresentation = getSelectedValue();

        return serializedRepresentation;
    }

    /**
     * A key with its display text; the text can be renamed.
     */
    public static class Option {
        /**
         * Identifies the option and is never reassigned; only value can be renamed.
         */
        public final String key;
        /**
         * Mutable so that setSelectedLayer2Value and setSelectedLayer2ValueByKey can change
         * display text without rebuilding the map.
         */
        public String value;

        public Option(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }

    /**
     * Layer 1 options, each with its layer 2 list, in the order they were loaded.
     */
    public static class Options {
        /**
         * Option does not override equals or hashCode, so a map get succeeds only with the same
         * key object; lookups by key string therefore scan keySet.
         */
        public final LinkedHashMap<Option, LinkedList<Option>> mOptionList;

        public Options(LinkedHashMap<Option, LinkedList<Option>> options) {
            // A null map, as fromJson produces without "layer1", becomes an empty one.
            mOptionList = options == null ? new LinkedHashMap<Option, LinkedList<Option>>() : options;
        }

        /**
         * Only logs the options, skipping layer 1 options whose list is null.
         */
        public void showOptions() {
            for (Map.Entry<Option, LinkedList<Option>> entry : mOptionList.entrySet()) {
                Log.d(TAG, "layer1 " + entry.getKey().key + ":" + entry.getKey().value);
                if (entry.getValue() == null) continue;
                for (Option option : entry.getValue()) {
                    Log.d(TAG, "  layer2 " + option.key + ":" + option.value);
                }
            }
        }

        /**
         * Linear scan returning the first option with that key; TextUtils.equals also lets a null
         * key match a null key.
         */
        private Option findLayer1(String key1) {
            for (Option option : mOptionList.keySet()) {
                if (TextUtils.equals(option.key, key1)) return option;
            }
            return null;
        }

        public String getLayer1Value(String key1) {
            Option option = findLayer1(key1);
            return option == null ? null : option.value;
        }

        public String getLayer2Value(String key1, String key2) {
            Option layer1 = findLayer1(key1);
            if (layer1 == null || mOptionList.get(layer1) == null) return null;
            for (Option option : mOptionList.get(layer1)) {
                if (TextUtils.equals(option.key, key2)) return option.value;
            }
            return null;
        }

        public LinkedList<String> getLayer1ValueList() {
            LinkedList<String> values = new LinkedList<>();
            for (Option option : mOptionList.keySet()) values.add(option.value);
            return values;
        }

        public LinkedList<String> getLayer2ValueList(String key1) {
            LinkedList<String> values = new LinkedList<>();
            Option layer1 = findLayer1(key1);
            if (layer1 != null && mOptionList.get(layer1) != null) {
                for (Option option : mOptionList.get(layer1)) values.add(option.value);
            }
            return values;
        }
    }
}
