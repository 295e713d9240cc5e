package jes.pub.entity;

/**
 * A node of the cluster registry. Peers are called at scheme://innerIp:port + webAppName (which begins with "/"); status RUNNING marks a live node.
 */
public class ClusterNode {
	private String serverName;
	private String innerIp;
	private String port;
	private String webAppName;
	private String status;

	public String getServerName() {
		return serverName;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public String getInnerIp() {
		return innerIp;
	}

	public void setInnerIp(String innerIp) {
		this.innerIp = innerIp;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public String getWebAppName() {
		return webAppName;
	}

	public void setWebAppName(String webAppName) {
		this.webAppName = webAppName;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
