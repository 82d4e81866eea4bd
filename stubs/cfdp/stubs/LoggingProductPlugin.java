package cfdp.stubs;

import cfdp.engine.Logger;
import cfdp.engine.TransStatus;
import cfdp.engine.ampcs.ICfdpAmpcsProductPlugin;

/**
 * Stand-in for the product plugin, which publishes product-generation messages for the files of
 * finished transactions to a message bus. These machines have no such bus, so this one only logs
 * what it would publish.
 */
public class LoggingProductPlugin implements ICfdpAmpcsProductPlugin {

    @Override
    public void productGeneration(TransStatus transStatus, String productId) {
        Logger.log_i("product plugin (stand-in): would publish product generation for %s, metadata file %s\n",
            transStatus.getTransID(), productId);
    }

    @Override
    public void publishProductStartedMessage(TransStatus transStatus) {
        Logger.log_i("product plugin (stand-in): would publish product generation started for %s\n",
            transStatus.getTransID());
    }
}
