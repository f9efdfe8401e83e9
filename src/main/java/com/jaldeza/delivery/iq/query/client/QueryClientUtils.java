/*
 * Resolves the registered transformer name for a pair of result-data and result classes by asking
 * the shared QueryTransformerRegistrar. It returns null when either class is null or equals its
 * ClientConstants default, and throws QueryException when a non-default pair has no registration.
 */
package com.jaldeza.delivery.iq.query.client;

import com.jaldeza.delivery.iq.client.common.ClientConstants;
import com.jaldeza.delivery.iq.query.api.QueryException;
import com.jaldeza.delivery.iq.query.api.QueryResult;
import com.jaldeza.delivery.iq.query.api.QueryResultData;

import java.util.Optional;

public class QueryClientUtils {

    public static String findQueryResultTransformer(Class<? extends QueryResultData> resultSetClass,
                                                    Class<? extends QueryResult> resultClass) throws QueryException {

        if (resultSetClass != null && resultClass != null) {
            // Both classes must differ from their defaults before any lookup happens, so a single
            // default class is enough to skip the registrar and fall through to null.
            if (!resultSetClass.equals(ClientConstants.DEFAULT_RESULT_SET_CLASS) && !resultClass.equals(ClientConstants.DEFAULT_RESULT_CLASS)) {

                QueryTransformerRegistrar qtRegistrar = QueryTransformerRegistrar.INSTANCE;
                
                Optional<String> qtNameOpt = qtRegistrar.getName(resultSetClass, resultClass);
                return qtNameOpt.orElseThrow(() ->
                        new QueryException("No suitable query transformer found for given classes. " +
                                "ResultClass:" + resultClass.getCanonicalName() + " ResultSetClass:" + resultSetClass.getCanonicalName()));
            }
        }

        return null;
    }

}
