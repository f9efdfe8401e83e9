/*
 * Stand-in for the maker's batch summary of deployer transactions (a JAXB root, not available): one
 * deployerTransaction element per transaction added.
 */
package com.telmerex.transport.transaction.summary;

import com.telmerex.distribution.deployer.DeployerTransaction;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "deployerSummaryBatch")
@XmlAccessorType(XmlAccessType.FIELD)
public class DeployerSummaryBatch {
    @XmlElement(name = "deployerTransaction")
    private final List<DeployerTransaction> transactions = new ArrayList<>();

    public void addTransaction(DeployerTransaction transaction) {
        transactions.add(transaction);
    }
}
