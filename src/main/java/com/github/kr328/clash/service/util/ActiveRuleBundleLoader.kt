/*
 * Reads active-rules.json from the sync directory as parsed rules plus raw bytes; any missing,
 * empty, oversized or unparsable file yields null.
 */
package com.github.kr328.clash.service.util

class ActiveRuleBundleLoader(private val sync: RemoteRuleSync) :
    () -> RemoteRuleSync.RuleBundle? {
    override fun invoke(): RemoteRuleSync.RuleBundle? = runCatching {
        val active = sync.directory.resolve("active-rules.json")
        require(active.length() in 1..32L * 1024 * 1024)
        val body = active.readBytes()
        RemoteRuleSync.RuleBundle(RemoteRuleSync.parseRules(String(body)), body)
    }.getOrNull()
}
