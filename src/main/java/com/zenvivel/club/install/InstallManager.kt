package com.zenvivel.club.install

import android.content.Context
import com.zenvivel.club.catalog.CatalogApp
import com.zenvivel.club.catalog.CatalogRepository
import com.zenvivel.club.catalog.ManagedPackages
import com.zenvivel.club.security.Certificates
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Suit l'installé, fait tourner la file télécharger → installer, et décide
 * des suppressions.
 *
 * UNE SEULE file d'opérations ([queue]) : installer, supprimer et la MAJ
 * silencieuse se succèdent sans jamais se croiser.
 */
class InstallManager(
    private val context: Context,
    private val scope: CoroutineScope,
) {
    private val catalog = CatalogRepository(context)
    private val downloader = ApkDownloader(context)

    /** Sérialise installations, mises à jour et suppressions. */
    private val queue = Mutex()

    private val _state = MutableStateFlow(StoreUiState())
    val state: StateFlow<StoreUiState> = _state.asStateFlow()

    /** Charge (ou recharge) le catalogue et compare à l'installé. */
    fun refresh(): Job = scope.launch {
        // Clears any error left by the previous load.
        _state.update { it.copy(loading = true, loadError = null) }
        runCatching { catalog.fetch() }
            .onSuccess { apps ->
                _state.update { s ->
                    val tasks = s.items.associate { it.app.packageName to it.task }
                    s.copy(
                        loading = false,
                        items = apps.map { app ->
                            AppItem(
                                app = app,
                                installedVersion = CatalogRepository.installedVersion(context, app.packageName),
                                task = tasks[app.packageName],
                            )
                        },
                    )
                }
            }
            .onFailure { e -> _state.update { it.copy(loading = false, loadError = e.message) } }
    }

    /** Recalcule les versions installées. */
    fun refreshInstalledVersions() {
        _state.update { s ->
            s.copy(
                items = s.items.map {
                    it.copy(installedVersion = CatalogRepository.installedVersion(context, it.app.packageName))
                },
            )
        }
    }

    /** Installe tout ce qui manque, une app après l'autre. */
    fun installAll(): Job {
        // Targets are taken from the state at call time. Later state changes do not alter this
        // list.
        val targets = _state.value.items.filter { !it.isInstalled }.map { it.app }
        return runQueue(targets)
    }

    /** Met à jour tout ce qui a une mise à jour. */
    fun updateAll(): Job {
        val targets = _state.value.items.filter { it.hasUpdate }.map { it.app }
        return runQueue(targets)
    }

    /** Installe une seule app. */
    fun install(app: CatalogApp): Job = runQueue(listOf(app))

    private fun runQueue(apps: List<CatalogApp>): Job = scope.launch {
        // An empty list returns without taking the lock.
        if (apps.isEmpty()) return@launch
        queue.withLock {
            _state.update { it.copy(working = true) }
            try {
                for (app in apps) installOne(app, foreground = true)
            } finally {
                _state.update { it.copy(working = false) }
            }
        }
    }

    /**
     * Le worker de mise à jour silencieuse : même mécanique, limitée aux apps
     * déjà installées dont la version est dépassée.
     * Revient avec le nombre d'apps qui demandent encore un OK utilisateur.
     */
    suspend fun updateInBackground(): Int {
        // A failed catalogue fetch returns 0, the same as having nothing pending.
        val apps = runCatching { catalog.fetch() }.getOrNull() ?: return 0
        var userNeeded = 0
        queue.withLock {
            for (app in apps) {
                // A null version means not installed, so this worker only updates apps already
                // present and never installs new ones.
                val installed = CatalogRepository.installedVersion(context, app.packageName) ?: continue
                if (installed < app.versionCode) {
                    // Only NeedsUserAction is counted. Failures and cancellations are not reported
                    // in the result.
                    if (installOne(app, foreground = false) == OpResult.NeedsUserAction) userNeeded++
                }
            }
        }
        return userNeeded
    }

    /** La boucle télécharger → installer d'UNE app. */
    private suspend fun installOne(app: CatalogApp, foreground: Boolean): OpResult {
        setTask(app.packageName, AppItem.Task.Downloading(0))
        val apk = try {
            downloader.download(app) { pct ->
                setTask(app.packageName, AppItem.Task.Downloading(pct))
            }
        } catch (e: Exception) {
            setTask(app.packageName, AppItem.Task.Error(e.message ?: "Téléchargement impossible"))
            return OpResult.Failure(e.message ?: "download")
        }

        setTask(app.packageName, AppItem.Task.Installing)
        val result = PackageOps.install(context, app.packageName, apk, foreground)
        when (result) {
            OpResult.Success -> {
                // Only a successful install clears the APK and records the package as managed,
                // which is what later makes it eligible for appsToRemove.
                downloader.clear(app)
                ManagedPackages(context).addAll(listOf(app.packageName))
                setTask(app.packageName, null)
            }
            // Both outcomes clear the task without showing an error.
            OpResult.Cancelled, OpResult.NeedsUserAction ->
                setTask(app.packageName, null)
            is OpResult.Failure ->
                setTask(app.packageName, AppItem.Task.Error(result.message))
        }
        // Only foreground runs refresh installed versions, once after each app.
        if (foreground) refreshInstalledVersions()
        return result
    }

    /**
     * Les apps que nous avons installées ET qui sont encore présentes : ce sont
     * celles à effacer. Les paquets que nous ne gérons pas ne sont jamais listés.
     */
    fun appsToRemove(): List<String> {
        val managed = ManagedPackages(context)
        // Sorted so packages are removed in a stable alphabetical order.
        return managed.all()
            .filter { it != context.packageName } // on ne se désinstalle jamais
            .filter { CatalogRepository.installedVersion(context, it) != null }
            // On ne supprime que les paquets de confiance.
            .filter { Certificates.isTrustedPackage(context, it) }
            .sorted()
    }

    /** Lance les suppressions une à une ; revient avec le reliquat. */
    suspend fun removeAll(): List<String> = queue.withLock {
        _state.update { it.copy(working = true) }
        try {
            for (pkg in appsToRemove()) {
                _state.update { s ->
                    s.copy(items = s.items.map {
                        if (it.app.packageName == pkg) it.copy(task = AppItem.Task.Uninstalling) else it
                    })
                }
                PackageOps.uninstall(context, pkg)
            }
            refreshInstalledVersions()
        } finally {
            // Clears the task on every item, not only the removed ones.
            _state.update { s -> s.copy(working = false, items = s.items.map { it.copy(task = null) }) }
        }
        // Recomputed after the uninstall loop, so packages still present after it come back as the
        // remainder. An empty list means all were removed.
        appsToRemove()
    }

    /**
     * A package not in the list leaves the state unchanged.
     */
    private fun setTask(packageName: String, task: AppItem.Task?) {
        _state.update { s ->
            s.copy(items = s.items.map {
                if (it.app.packageName == packageName) it.copy(task = task) else it
            })
        }
    }
}
