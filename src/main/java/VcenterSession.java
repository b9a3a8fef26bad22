import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ServiceContent;
import com.vmware.vim25.VimPortType;
import com.vmware.vim25.mo.ServiceInstance;

import java.net.URL;

/**
 * One logged-in session on a vCenter Server: the port its calls go through, the service content
 * read at login and the reference of the service instance.
 */
public class VcenterSession {

	private ServiceInstance serviceInstance;

	public VcenterSession(String url, String username, String password, boolean ignoreCert) throws Exception {
		serviceInstance = new ServiceInstance(new URL(url), username, password, ignoreCert);
	}

	public VimPortType getService() {
		return serviceInstance.getServerConnection().getVimService();
	}

	public ServiceContent getServiceContent() {
		return serviceInstance.getServiceContent();
	}

	public ManagedObjectReference getServiceInstanceRef() {
		return serviceInstance.getMOR();
	}

	public void logout() {
		serviceInstance.getServerConnection().logout();
	}
}
