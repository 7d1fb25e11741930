package com.dordero.android.idriveonline.amazon.billing;

import android.content.Context;
import android.util.Log;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;

import java.util.Map;

/**
 * Receives the Amazon in-app purchasing callbacks and mostly logs them. Only the sandbox flag and
 * user ID are kept.
 */
public class AmazonPurchasingObserver extends BasePurchasingObserver {

    // True when the SDK reports it is not running in sandbox mode
    private boolean rvsProductionMode = false;
    /**
     * Stays empty until a user ID request succeeds.
     */
    private String currentUserID = "";
    private Context context;

    public AmazonPurchasingObserver(Context context) { super(context); }

    /**
     * Logs whether the SDK runs in sandbox mode and records the production flag.
     */
    @Override
    public void onSdkAvailable(final boolean isSandboxMode) {
        Log.e("AmazonPurchasingObserver", "isSandboxMode: " + isSandboxMode);
        rvsProductionMode = !isSandboxMode;
    }

    /**
     * Stores the current user ID on success and then requests purchase
     * updates starting from the persisted offset.
     */
    @Override
    public void onGetUserIdResponse(final GetUserIdResponse response) {
        // Purchase updates are requested only after the user ID is known. A failed lookup requests
        // nothing.
        if (response.getUserIdRequestStatus() == GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL) {
            currentUserID = response.getUserId();
            Log.e("AmazonPurchasingObserver", "Current UserID: " + currentUserID);
            // The offset is always BEGINNING, so every successful user ID lookup replays the full
            // purchase history.
            final Offset offset = getPersistedOffset();
            PurchasingManager.initiatePurchaseUpdatesRequest(offset);
        } else {
            Log.e("AmazonPurchasingObserver", "Current UserID failed");
        }
    }

    /**
     * Logs unavailable SKUs, the data of the returned items, or the failure.
     */
    @Override
    public void onItemDataResponse(final ItemDataResponse response) {
        // There is no default case, so any other status is silently ignored.
        switch (response.getItemDataRequestStatus()) {

        case SUCCESSFUL_WITH_UNAVAILABLE_SKUS:
            for (final String sku : response.getUnavailableSkus()) {
                Log.e("AmazonPurchasingObserver","Unavailable SKU:" + sku);
            }
            break;

        case SUCCESSFUL:
            final Map<String, Item> items = response.getItemData();
            for (final String sku : items.keySet()) {
                final Item item = items.get(sku);
                Log.e("AmazonPurchasingObserver",String.format("Item: %s\n Type: %s\n SKU: %s\n Price: %s\n Description: %s\n", item.getTitle() , item.getItemType() , item.getSku(), item.getPrice() , item.getDescription()));
            }
            break;

        case FAILED:
            Log.e("AmazonPurchasingObserver","ItemDataRequestStatus: FAILED");
            break;
        }
    }

    /**
     * Logs the purchase status and, on success, the receipt details.
     */
    @Override
    public void onPurchaseResponse(PurchaseResponse response) {
        final PurchaseResponse.PurchaseRequestStatus status = response.getPurchaseRequestStatus();
        Log.e("AmazonPurchasingObserver", "Purchase Response received: " +status);

        // Only a successful purchase carries a receipt to read. Every other status is just logged
        // above.
        if (status == PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL) {
            final Receipt receipt = response.getReceipt();
            Item.ItemType itemType = receipt.getItemType();
            String sku = receipt.getSku();
            Log.e("AmazonPurchasingObserver", "Purchase SKU: " + sku);
            Log.e("AmazonPurchasingObserver", "Purchase itemType: " + itemType.name());
        }
    }

    /**
     * Logs the user ID of the received purchase updates.
     */
    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
        // Only the user ID is logged. The returned offset is not stored, so the next request
        // starts from BEGINNING again.
        Log.e("AmazonPurchasingObserver", "PurchaseUpdatesResponse received: " + response.getUserId());
    }


    /**
     * Offset to request purchase updates from.
     *
     * @return always the beginning, so all transactions are restored
     */
    private Offset getPersistedOffset()
    {
        return Offset.BEGINNING;
    }
}
