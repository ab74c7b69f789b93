// Stand-in for the host IDE's project (not the real one). Opening it loads the plug-in as the host
// would: it reads META-INF/plugin.xml from the class path, creates each declared project service on
// its first request (constructed with the project; an undeclared class stands for itself, as the
// host's own services do) and runs each declared startup activity. Open and use it on the Swing
// event thread.
package com.intellij.openapi.project

import com.intellij.openapi.startup.StartupActivity
import com.intellij.util.messages.MessageBus
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import org.w3c.dom.Element
import javax.xml.parsers.DocumentBuilderFactory

class Project {
  val messageBus = MessageBus()
  internal val lifetimeDefinition = LifetimeDefinition()
  private val implementations = HashMap<String, String>()
  private val services = HashMap<Class<*>, Any>()

  init {
    val plugin = javaClass.getResourceAsStream("/META-INF/plugin.xml").use {
      DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it)
    }
    fun declared(tag: String) = plugin.getElementsByTagName(tag).let { nodes -> (0 until nodes.length).map { nodes.item(it) as Element } }
    for (service in declared("projectService")) {
      val implementation = service.getAttribute("serviceImplementation")
      implementations[service.getAttribute("serviceInterface").ifEmpty { implementation }] = implementation
    }
    for (activity in declared("postStartupActivity")) {
      (Class.forName(activity.getAttribute("implementation")).getConstructor().newInstance() as StartupActivity).runActivity(this)
    }
  }

  fun <T : Any> getService(serviceClass: Class<T>): T = serviceClass.cast(services.getOrPut(serviceClass) {
    Class.forName(implementations[serviceClass.name] ?: serviceClass.name).getConstructor(Project::class.java).newInstance(this)
  })

  fun close() = lifetimeDefinition.terminate()
}
