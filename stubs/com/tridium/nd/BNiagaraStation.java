// Stand-in for Tridium's com.tridium.nd.BNiagaraStation: a device for a remote station, which answers ping and lease.
package com.tridium.nd;

import javax.baja.driver.BDevice;

public class BNiagaraStation extends BDevice
{
}
