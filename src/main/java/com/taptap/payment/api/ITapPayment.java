/*
 * Payment API covering item lookup, the purchase flow, the user's order list page, and order
 * consume and query. Most calls have an overload that also takes an appId, which may be null.
 * Results come back through Callback, with either a value or an Error, or through PayCallback,
 * which adds a user-cancel outcome. Error is an Exception that is also Parcelable and carries a
 * numeric Code, so failures can be written to and rebuilt from a Parcel.
 */
package com.taptap.payment.api;

import android.app.Activity;
import android.os.Parcel;
import android.os.Parcelable;

import com.taptap.payment.api.bean.Item;
import com.taptap.payment.api.bean.Order;

public interface ITapPayment {

    /**
     * @see PaymentUtils#queryItems
     * */
    void queryItems(String[] itemIdArray, Callback<Item[]> callback);

    /**
     * @param appId 可为 null
     * @see PaymentUtils#queryItems
     * */
    void queryItems(String appId, String[] itemIdArray, Callback<Item[]> callback);

    /**
     * 支付功能入口
     * @see PaymentUtils#requestPayFlow
     * */
    void requestPayFlow(Activity activity, String itemId, int count, String extInfo, PayCallback callback);

    /**
     * 支付功能入口
     * @param appId 可为 null
     * @see PaymentUtils#requestPayFlow
     * */
    void requestPayFlow(Activity activity, String appId, String itemId, int count, String extInfo, PayCallback callback);

    /**
     * 拉起当前用户的订单记录页面
     * @see PaymentUtils#openUserOrderList
     * */
    void openUserOrderList(Activity activity);

    /**
     * 拉起当前用户的订单记录页面
     * @param appId 可为 null
     * @see PaymentUtils#openUserOrderList
     * */
    void openUserOrderList(Activity activity, String appId);

    /**
     * 消耗此订单
     * @see PaymentUtils#consumeOrder
     * */
    void consumeOrder(String orderId, String token, Callback<Order> callback);

    /**
     * 消耗此订单
     * @see PaymentUtils#consumeOrder
     * */
    void consumeOrder(Order order, Callback<Order> callback);

    /**
     * Unlike the other calls, order lookup has no appId overload.
     */
    void queryOrder(String orderId, Callback<Order> callback);

    /**
     * Only one of the two methods is expected per request: onFinish with the result, or onError.
     */
    interface Callback<T> {
        void onFinish(T response);

        void onError(Error error);
    }

    /**
     * A pay flow ends in one of three outcomes: success with the order, failure with an Error, or
     * cancellation by the user.
     */
    interface PayCallback {
        /**
         * 支付成功时的回调
         */
        void onFinish(Order order, String message);

        /**
         * 支付过程中发生异常时的回调
         * @see Error#code
         */
        void onError(Error error, String msg);

        /**
         * 用户主动取消的回调
         */
        void onCancel(String orderId);
    }

    /**
     * Parceled as the message string followed by the Code, and the Parcel constructor reads them
     * back in that order.
     */
    class Error extends Exception implements Parcelable {
        public Code code;

        protected Error(Parcel in) {
            // Reads must follow the order used by writeToParcel: message first, then code.
            // Swapping them would misread the parcel.
            super(in.readString());
            this.code = in.readParcelable(Code.class.getClassLoader());
        }

        public Error(Code code, String message) {
            super(message);
            this.code = code;
        }

        /**
         * Delegates to readFromParcel, so both paths build the Error the same way.
         */
        public static final Creator<Error> CREATOR = new Creator<Error>() {
            @Override
            public Error createFromParcel(Parcel in) {
                return readFromParcel(in);
            }

            @Override
            public Error[] newArray(int size) {
                return new Error[size];
            }
        };

        /**
         * Parcels carry each constant's numeric value, not its ordinal, so reordering or inserting
         * constants keeps old parcels readable. The values are not sequential, and no constant has
         * 4.
         */
        public enum Code implements Parcelable {
            UNKNOWN(-1),
            ILLEGAL_ARGUMENT(1),
            NETWORK_ERROR(2),
            INTERNAL_SERVER_ERROR(3),
            TIME_NOT_SYNC(5),
            NOT_LOGIN(401),
            TOO_MANY_REQUEST(1003),
            ITEM_NOT_FOUND(1001),
            ITEM_INFO_CHANGE(1017),
            REPEAT_PURCHASE_NON_CONSUMABLE_GOODS(1002),
            ORDER_NOT_FOUND(1004),
            ORDER_CREATE_FAILED(1005),
            ORDER_PAID(1006),
            ORDER_TIMEOUT(1008),
            ORDER_VERIFY_ERROR(1018),
            REGION_NOT_EDITABLE(1007);

            /**
             * The numeric code written to parcels and matched by fromValue.
             */
            public final int value;

            Code(int value) {
                this.value = value;
            }

            /**
             * Scans the constants in order and returns the first whose value matches. For example,
             * fromValue(1004) returns ORDER_NOT_FOUND, while fromValue(4) matches nothing and
             * returns UNKNOWN, so unknown codes never throw.
             */
            public static Code fromValue(int value) {
                for (Code code : values()) {
                    if (code.value == value)
                        return code;
                }
                return UNKNOWN;
            }

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel parcel, int i) {
                // Only the int is written, and createFromParcel below maps it back through
                // fromValue.
                parcel.writeInt(value);
            }

            public static final Creator<Code> CREATOR = new Creator<Code>() {
                @Override
                public Code createFromParcel(Parcel in) {
                    // UNKNOWN writes -1, which reads back as UNKNOWN; any unlisted value also
                    // becomes UNKNOWN.
                    return Code.fromValue(in.readInt());
                }

                @Override
                public Code[] newArray(int size) {
                    return new Code[size];
                }
            };
        }

        /**
         * Public entry point for rebuilding an Error from a Parcel, used by CREATOR.
         */
        public static Error readFromParcel(Parcel in) {
            return new Error(in);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(getMessage());
            // writeParcelable records the Code's class along with its own int; the Parcel
            // constructor reads it back using Code's class loader.
            dest.writeParcelable(code, flags);
        }

        @Override
        public String toString() {
            // The code prints by its enum name, for example "Error(code=ORDER_PAID, message=...)".
            return "Error(code=" +
                    code +
                    ", message=" +
                    getMessage() +
                    ")";
        }
    }
}
