/*
 * Holds the broker connection settings and naming used by the factory: host, port and credentials
 * open the single connection, the provider name forms queue names and error origins, and the
 * prefix goes before every exchange and queue name.
 */
package model;

public class ServiceProviderConfig {
    private String providerName;
    private String rabbitMqHost;
    private int rabbitMqPort;
    private String rabbitMqUsername;
    private String rabbitMqPassword;
    /**
     * Prepended to exchange and queue names but not to routing keys; for example prefix "dev_",
     * provider "pay" and service "charge" give queue "dev_pay/charge", bound with key
     * "pay/charge".
     */
    private String rabbitMqPrefix;
    /**
     * When non-empty, copied into the instanceKey of every reply; null or empty leaves the reply's
     * key unset.
     */
    private String instanceKey;
    private boolean parallelProcess;
    private int parallelSize;

    /**
     * Sets only the connection and naming fields; instanceKey stays null, parallelProcess false
     * and parallelSize 0 until set.
     */
    public ServiceProviderConfig(String providerName, String rabbitMqHost, int rabbitMqPort, String rabbitMqUsername, String rabbitMqPassword, String rabbitMqPrefix) {
        this.providerName = providerName;
        this.rabbitMqHost = rabbitMqHost;
        this.rabbitMqPort = rabbitMqPort;
        this.rabbitMqUsername = rabbitMqUsername;
        this.rabbitMqPassword = rabbitMqPassword;
        this.rabbitMqPrefix = rabbitMqPrefix;
    }

    public String getProviderName() {
        return providerName;
    }

    public void setProviderName(String providerName) {
        this.providerName = providerName;
    }

    public String getRabbitMqHost() {
        return rabbitMqHost;
    }

    public void setRabbitMqHost(String rabbitMqHost) {
        this.rabbitMqHost = rabbitMqHost;
    }

    public int getRabbitMqPort() {
        return rabbitMqPort;
    }

    public void setRabbitMqPort(int rabbitMqPort) {
        this.rabbitMqPort = rabbitMqPort;
    }

    public String getRabbitMqUsername() {
        return rabbitMqUsername;
    }

    public void setRabbitMqUsername(String rabbitMqUsername) {
        this.rabbitMqUsername = rabbitMqUsername;
    }

    public String getRabbitMqPassword() {
        return rabbitMqPassword;
    }

    public void setRabbitMqPassword(String rabbitMqPassword) {
        this.rabbitMqPassword = rabbitMqPassword;
    }

    public String getRabbitMqPrefix() {
        return rabbitMqPrefix;
    }

    public void setRabbitMqPrefix(String rabbitMqPrefix) {
        this.rabbitMqPrefix = rabbitMqPrefix;
    }

    public boolean isParallelProcess() {
        return parallelProcess;
    }

    public void setParallelProcess(boolean parallelProcess) {
        this.parallelProcess = parallelProcess;
    }

    public int getParallelSize() {
        return parallelSize;
    }

    public void setParallelSize(int parallelSize) {
        this.parallelSize = parallelSize;
    }

    public String getInstanceKey() {
        return instanceKey;
    }

    public void setInstanceKey(String instanceKey) {
        this.instanceKey = instanceKey;
    }
}
