/*
 * Declares the callback that hands a result to its caller as one string, plus two data holders.
 * NativeData is a Gson-mapped carrier whose public fields are bound to fixed JSON keys such as
 * "EventType" and "Campaign". EventResultData exposes the same values through getters only, with
 * the event type turned into an EventType. It can be built empty (Error type and empty strings),
 * copied from a NativeData, or filled field by field from inside this package.
 */
package com.veldanix.promotion.Unity3d;

import com.google.gson.annotations.SerializedName;

public interface EventResultCallback {

    /**
     * Implementers receive the whole result as a single string; this interface does no parsing of
     * it.
     */
    void OnResult(String result);

    /**
     * Gson reads and writes these fields under their SerializedName keys rather than their Java
     * names, so "Campaign" fills _waterfallName and "AfAd" fills _afAd; renaming a field leaves
     * the JSON format unchanged, but editing an annotation value changes it.
     */
    class NativeData {

        @SerializedName("EventType")
        public String _eventType;

        @SerializedName("AdidValue")
        public String _adidValue;

        @SerializedName("SourceValue")
        public String _sourceValue;

        @SerializedName("DestinationValue")
        public String _destinationValue;

        @SerializedName("ImageValue")
        public String _imageValue;

        @SerializedName("DateValue")
        public String _dateValue;

        @SerializedName("DestinationStoreId")
        public String _destinationStoreId;

        @SerializedName("Campaign")
        public String _waterfallName;
        
        @SerializedName("AfAd")
        public String _afAd;

        public NativeData(String eventType,
                          String adidValue,
                          String sourceValue,
                          String destinationValue,
                          String imageValue,
                          String dateValue,
                          String deviceStoreId,
                          String waterfallName,
                          String afAd) {
            _eventType = eventType;
            _adidValue = adidValue;
            _sourceValue = sourceValue;
            _destinationValue = destinationValue;
            _imageValue = imageValue;
            _dateValue = dateValue;
            // The deviceStoreId argument lands in _destinationStoreId and is serialized under
            // "DestinationStoreId".
            _destinationStoreId = deviceStoreId;
            _waterfallName = waterfallName;
            _afAd = afAd;
        }
    };

    /**
     * All fields are private and there are no setters, so values set by a constructor cannot be
     * changed afterwards.
     */
    class EventResultData
    {
        private EventType _eventType;
        private String _adidValue;
        private String _sourceValue;
        private String _destinationValue;
        private String _imageValue;
        private String _dateValue;
        private String _destinationStoreId;
        private String _waterfallName;
        private String _afAd;

        /**
         * This path never yields null from a getter, because each string starts empty and the type
         * starts as Error.
         */
        public EventResultData() {
            _eventType = EventType.Error;
            _adidValue = "";
            _sourceValue = "";
            _destinationValue = "";
            _imageValue = "";
            _dateValue = "";
            _destinationStoreId = "";
            _waterfallName = "";
            _afAd = "";
        }
        
        /**
         * Only the event type is converted, through StrToEventType; the other strings are copied
         * as they are, so a null field in nativeData stays null here, and a null nativeData throws
         * NullPointerException.
         */
        public EventResultData(NativeData nativeData) {
            _eventType = EventType.StrToEventType(nativeData._eventType);
            _adidValue = nativeData._adidValue;
            _sourceValue = nativeData._sourceValue;
            _destinationValue = nativeData._destinationValue;
            _imageValue = nativeData._imageValue;
            _dateValue = nativeData._dateValue;
            _destinationStoreId = nativeData._destinationStoreId;
            _waterfallName = nativeData._waterfallName;
            _afAd = nativeData._afAd;
        }

        /**
         * Package-private, so only code in this package can build a result with an explicit
         * EventType instead of a string.
         */
        EventResultData(EventType eventType,
                        String adidValue,
                        String sourceValue,
                        String destinationValue,
                        String imageValue,
                        String dateValue,
                        String destinationStoreId,
                        String waterfallName,
                        String afAd) {
            _eventType = eventType;
            _adidValue = adidValue;
            _sourceValue = sourceValue;
            _destinationValue = destinationValue;
            _imageValue = imageValue;
            _dateValue = dateValue;
            _destinationStoreId = destinationStoreId;
            _waterfallName = waterfallName;
            _afAd = afAd;
        }

        public EventType GetEventType() {
            return _eventType;
        }

        public String GetAdIdValue() {
            return _adidValue;
        }

        public String GetSourceValue() {
            return _sourceValue;
        }

        public String GetDestinationValue() {
            return _destinationValue;
        }

        public String GetImageValue() {
            return _imageValue;
        }

        public String GetDateValue() {
            return _dateValue;
        }

        public String GetDestinationStoreId() {
            return _destinationStoreId;
        }

        public String GetWaterfallName(){
            return _waterfallName;
        }
        
        /**
         * Returns the value read from the "AfAd" key.
         */
        public String GetAfId(){
            return _afAd;
        }
    };
}
