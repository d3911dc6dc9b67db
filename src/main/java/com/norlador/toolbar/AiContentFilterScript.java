/*
 * Builds JavaScript source strings for a host to evaluate in a page, so that posts carrying
 * explicit AI-provenance evidence are hidden or flagged. enable installs one state object on
 * window under STATE_KEY and injects a stylesheet. It then scores candidate post elements with the
 * same patterns, strengths and 85/55 thresholds as AiContentDetector. High scores get a blur
 * overlay with a reveal button, middle scores get a badge, and lower-scoring posts may have a
 * same-origin media file fetched and scanned. A MutationObserver triggers debounced rescans.
 * disable tears down that state and its markup, while status and statusDetails only read the
 * counters, so they report zero until enable has run.
 */
package com.norlador.toolbar;

/** JavaScript snippets that enable, disable and query the in-page AI-content filter. */
final class AiContentFilterScript {

    /**
     * Window property shared by all four snippets. Because it outlives a single evaluation, a
     * repeated enable finds and reuses the existing state.
     */
    private static final String STATE_KEY = "__norladorAiFilterV1";

    private AiContentFilterScript() {
    }

    /**
     * Returns an IIFE that evaluates to the number of hidden posts, or -1 if anything throws. If
     * state already exists, it is re-enabled and rescanned instead of rebuilt, so repeated calls
     * add no second observer. scan collects up to 400 roots by candidate selector. It then adds,
     * up to 450 in total, the nearest candidate ancestor of each element with an explicit AI
     * attribute, and skips roots the user revealed. A root scoring at least 85 goes to notice.
     * Otherwise a root scoring at least 55 goes to badge, and any root below 85 with a media URL
     * goes to readMedia. Each mutation resets a 220 ms timer, so a burst of changes triggers one
     * scan.
     */
    static String enable() {
        // evaluate reads at most 12000 text characters, the root plus its first 180 descendants
        // for attributes, and 60000 HTML characters. Its add ignores repeated reasons and adds to
        // extra the bonus of whichever score is not the strongest, so 72 then 94 gives 94 +
        // floor(72/12) = 100. readMedia checks each same-origin http(s) URL once, at most six URLs
        // per state object. It skips responses whose declared length exceeds 16 MiB and reads at
        // most 1.5 MiB. It decodes the bytes as windows-1252 text and scores them, dropping the
        // result if the filter was disabled meanwhile. WeakSets make notice and badge count each
        // element once, and notice removes an earlier badge.
        return "(function(){try{"
                + "var KEY='" + STATE_KEY + "';"
                + "if(window[KEY]){window[KEY].enabled=true;window[KEY].scan();return window[KEY].count;}"
                + "var STYLE_ID='norlador-ai-filter-style';"
                + "var style=document.getElementById(STYLE_ID)||document.createElement('style');"
                + "style.id=STYLE_ID;"
                + "style.textContent="
                + "'.norlador-ai-filtered{position:relative!important;min-height:112px!important;overflow:hidden!important;}"
                + ".norlador-ai-filtered>*:not(.norlador-ai-notice){filter:blur(15px)!important;opacity:.18!important;pointer-events:none!important;user-select:none!important;}"
                + ".norlador-ai-notice{position:absolute!important;z-index:2147483646!important;inset:0!important;display:flex!important;flex-direction:column!important;align-items:center!important;justify-content:center!important;gap:8px!important;padding:16px!important;box-sizing:border-box!important;background:rgba(249,250,251,.96)!important;color:#151922!important;font:600 14px/1.35 sans-serif!important;text-align:center!important;}"
                + ".norlador-ai-notice button{border:0!important;border-radius:8px!important;padding:9px 14px!important;background:#176f69!important;color:white!important;font:600 13px sans-serif!important;}"
                + ".norlador-ai-badge{display:inline-flex!important;align-items:center!important;margin:6px!important;padding:4px 8px!important;border-radius:999px!important;background:#fff3cd!important;color:#5c4400!important;font:600 12px/1.3 sans-serif!important;}';"
                + "if(!style.parentNode)(document.head||document.documentElement).appendChild(style);"
                + "var state={enabled:true,count:0,possible:0,observer:null,timer:0,"
                + "filtered:new WeakSet(),badged:new WeakSet(),mediaChecked:new Set(),mediaBudget:6};"
                + "var candidateSelector='article,[role=article],[data-post-id],[data-item-id],[data-testid*=post],[data-testid*=tweet],.post,.feed-item,.content-card,main li';"
                + "var explicitSelector='[data-ai-generated],[data-is-ai-generated],[data-generated-by-ai],[data-synthetic-media],[ai-generated],[is-ai-generated]';"
                + "var labelRe=/(?:ai[- ]generated|generated (?:by|with|using) ai|created (?:by|with|using) ai|synthetic media|wygenerowan[aye]? przez ai|utworzon[aye]? (?:przez|z uzyciem|przy uzyciu) ai|stworzon[aye]? (?:przez|z uzyciem|przy uzyciu) ai)/i;"
                + "var selfDisclosureRe=/(?:as an ai language model|jako model jezykowy ai|jako model sztucznej inteligencji)/i;"
                + "var generatorRe=/(?:stable[ -]?diffusion|automatic1111|comfyui|midjourney|dall[ -]?e(?:[ -]?[23])?|adobe[ -]?firefly|flux(?:[ ._-]?(?:1|pro|dev|schnell))?|ideogram|leonardo[ ._-]?ai|runway(?:ml)?|imagen(?:[ -]?\\d+)?|veo(?:[ -]?\\d+)?|sora)/i;"
                + "var parametersRe=/(?:negative[ _-]?prompt|cfg[ _-]?scale|sampler(?:[ _-]?name)?|scheduler|denois(?:e|ing)|steps[\\s\"':=]+\\d+|seed[\\s\"':=]+\\d+|workflow[\\s\"':=]+\\{)/i;"
                + "var sourceTypeRe=/(?:trainedalgorithmicmedia|compositewithtrainedalgorithmicmedia|compositesynthetic)/i;"
                + "var jsonFlagRe=/\"(?:aigenerated|isaigenerated|generatedbyai|syntheticmedia|ai_generated|is_ai_generated)\"\\s*:\\s*(?:true|\"true\"|1)/i;"
                + "var strongKeys={aigenerated:1,isaigenerated:1,generatedbyai:1,syntheticmedia:1};"
                + "function compactKey(value){return String(value||'').toLowerCase().replace(/^data-/, '').replace(/[^a-z0-9]/g,'');}"
                + "function truthy(value){value=String(value||'').trim().toLowerCase();"
                + "return /^(?:true|1|yes|ai|generated|synthetic)$/.test(value)||sourceTypeRe.test(value);}"
                + "function evaluate(root){"
                + "var strongest=0,extra=0,reasons=[];"
                + "function add(score,reason){if(reasons.indexOf(reason)>=0)return;reasons.push(reason);if(score>strongest){if(strongest)extra+=Math.min(8,Math.max(2,Math.floor(strongest/12)));strongest=score;}else{extra+=Math.min(8,Math.max(2,Math.floor(score/12)));}}"
                + "var text=String(root.innerText||root.textContent||'').slice(0,12000);"
                + "if(labelRe.test(text))add(90,'visible-declaration');"
                + "if(selfDisclosureRe.test(text))add(88,'model-self-disclosure');"
                + "var nodes=[root],desc=root.querySelectorAll('*'),limit=Math.min(desc.length,180);"
                + "for(var i=0;i<limit;i++)nodes.push(desc[i]);"
                + "for(var n=0;n<nodes.length;n++){var attrs=nodes[n].attributes;if(!attrs)continue;"
                + "for(var a=0;a<attrs.length;a++){var name=String(attrs[a].name||'').toLowerCase();"
                + "if(name.indexOf('data-wpcake-ai-')===0)continue;"
                + "var key=compactKey(name),value=String(attrs[a].value||'');"
                + "if(strongKeys[key]&&truthy(value))add(92,'portal-attribute');"
                + "if((key.indexOf('digitalsourcetype')>=0||key.indexOf('contentorigin')>=0)&&sourceTypeRe.test(value))add(94,'structured-provenance');"
                + "if((key.indexOf('generator')>=0||key.indexOf('software')>=0||key.indexOf('creatortool')>=0)&&generatorRe.test(value))add(72,'generator-attribute');}}"
                + "var html=String(root.outerHTML||'').slice(0,60000);"
                + "if(sourceTypeRe.test(html))add(94,'ai-source-type');"
                + "if(jsonFlagRe.test(html))add(92,'embedded-json-flag');"
                + "if(generatorRe.test(html)&&parametersRe.test(html))add(84,'generator-workflow');"
                + "var media=root.querySelector('img[src],video[src],audio[src],source[src]');"
                + "var mediaUrl=media?String(media.currentSrc||media.src||''):'';"
                + "if(generatorRe.test(mediaUrl))add(24,'generator-url');"
                + "return {score:Math.min(100,strongest+Math.min(20,extra)),reasons:reasons,media:media,mediaUrl:mediaUrl};}"
                + "function notice(root,result){"
                + "if(state.filtered.has(root)||root.dataset.norladorAiRevealed==='1')return;"
                + "state.filtered.add(root);state.count++;root.classList.remove('norlador-ai-suspect');root.classList.add('norlador-ai-filtered');root.dataset.norladorAiScore=String(result.score);"
                + "var old=root.querySelector(':scope > .norlador-ai-badge');if(old)old.remove();"
                + "var box=document.createElement('div');box.className='norlador-ai-notice';box.setAttribute('role','status');"
                + "var message=document.createElement('span');message.textContent='Ukryto treść prawdopodobnie wygenerowaną przez AI';"
                + "var button=document.createElement('button');button.type='button';button.textContent='Pokaż mimo to';"
                + "button.addEventListener('click',function(event){event.preventDefault();event.stopPropagation();root.dataset.norladorAiRevealed='1';root.classList.remove('norlador-ai-filtered');box.remove();});"
                + "box.appendChild(message);box.appendChild(button);root.appendChild(box);}"
                + "function badge(root,result){"
                + "if(state.badged.has(root)||state.filtered.has(root)||root.dataset.norladorAiRevealed==='1')return;"
                + "state.badged.add(root);state.possible++;root.classList.add('norlador-ai-suspect');root.dataset.norladorAiScore=String(result.score);"
                + "var badge=document.createElement('span');badge.className='norlador-ai-badge';badge.textContent='Możliwa treść AI';"
                + "root.insertBefore(badge,root.firstChild);}"
                + "function readMedia(root,url){"
                + "if(!url||state.mediaBudget<=0||state.mediaChecked.has(url))return;"
                + "var parsed;try{parsed=new URL(url,location.href);}catch(ignore){return;}"
                + "if(parsed.origin!==location.origin||!/^https?:$/.test(parsed.protocol))return;"
                + "state.mediaChecked.add(url);state.mediaBudget--;"
                + "fetch(parsed.href,{credentials:'same-origin',cache:'force-cache'}).then(function(response){"
                + "var length=parseInt(response.headers.get('content-length')||'0',10);"
                + "if(!response.ok||(length&&length>16777216)||!response.body)return null;"
                + "var reader=response.body.getReader(),parts=[],total=0,max=1572864;"
                + "function pump(){return reader.read().then(function(chunk){"
                + "if(chunk.done||total>=max){try{reader.cancel();}catch(ignore){}"
                + "var all=new Uint8Array(total),offset=0;for(var i=0;i<parts.length;i++){all.set(parts[i],offset);offset+=parts[i].length;}"
                + "return all;}"
                + "var value=chunk.value;if(total+value.length>max)value=value.slice(0,max-total);"
                + "parts.push(value);total+=value.length;return pump();});}"
                + "return pump();}).then(function(bytes){"
                + "if(!bytes||!state.enabled)return;var raw='';"
                + "try{raw=new TextDecoder('windows-1252').decode(bytes).toLowerCase();}catch(ignore){return;}"
                + "var result={score:0,reasons:[]};"
                + "if(sourceTypeRe.test(raw)){result.score=94;result.reasons.push('embedded-ai-source-type');}"
                + "else if(generatorRe.test(raw)&&parametersRe.test(raw)){result.score=86;result.reasons.push('embedded-generator-workflow');}"
                + "else if(/(?:c2pa|content credentials)/i.test(raw)){result.score=58;result.reasons.push('embedded-provenance');}"
                + "else if(generatorRe.test(raw)){result.score=64;result.reasons.push('embedded-generator');}"
                + "if(result.score>=85)notice(root,result);else if(result.score>=55)badge(root,result);"
                + "}).catch(function(){});}"
                + "function roots(){"
                + "var found=[],seen=new Set(),base=document.querySelectorAll(candidateSelector);"
                + "for(var i=0;i<base.length&&found.length<400;i++){if(!seen.has(base[i])){seen.add(base[i]);found.push(base[i]);}}"
                + "var explicit=document.querySelectorAll(explicitSelector);"
                + "for(var j=0;j<explicit.length&&found.length<450;j++){var root=explicit[j].closest(candidateSelector)||explicit[j].parentElement||explicit[j];if(root&&!seen.has(root)){seen.add(root);found.push(root);}}"
                + "return found;}"
                + "state.scan=function(){"
                + "if(!state.enabled||!document.body)return state.count;var items=roots();"
                + "for(var i=0;i<items.length;i++){var root=items[i];if(!root||root.dataset.norladorAiRevealed==='1')continue;"
                + "var result=evaluate(root);if(result.score>=85)notice(root,result);else{if(result.score>=55)badge(root,result);if(result.mediaUrl)readMedia(root,result.mediaUrl);}"
                + "}return state.count;};"
                + "state.observer=new MutationObserver(function(){clearTimeout(state.timer);state.timer=setTimeout(state.scan,220);});"
                + "state.observer.observe(document.documentElement,{childList:true,subtree:true,attributes:true});"
                + "window[KEY]=state;state.scan();return state.count;"
                + "}catch(error){return -1;}})();";
    }

    /**
     * Returns an IIFE that stops the observer and any pending timer, strips filter classes and
     * score and reveal markers, removes notices, badges and the stylesheet, then deletes the
     * state. A later enable therefore starts fresh with zero counts and a new media budget.
     * Because enabled is set false first, media fetches still in flight discard their results. It
     * runs even when no state exists, cleaning leftover markup, and yields 0, or -1 on error.
     */
    static String disable() {
        return "(function(){try{var KEY='" + STATE_KEY + "',state=window[KEY];"
                + "if(state){state.enabled=false;if(state.observer)state.observer.disconnect();clearTimeout(state.timer);}"
                + "document.querySelectorAll('.norlador-ai-filtered,.norlador-ai-suspect').forEach(function(node){node.classList.remove('norlador-ai-filtered','norlador-ai-suspect');delete node.dataset.norladorAiScore;delete node.dataset.norladorAiRevealed;});"
                + "document.querySelectorAll('.norlador-ai-notice,.norlador-ai-badge').forEach(function(node){node.remove();});"
                + "var style=document.getElementById('norlador-ai-filter-style');if(style)style.remove();"
                + "delete window[KEY];return 0;}catch(error){return -1;}})();";
    }

    /**
     * Returns an IIFE yielding the hidden-post count, or 0 when the filter was never enabled or
     * has been disabled.
     */
    static String status() {
        return "(function(){var state=window['" + STATE_KEY + "'];"
                + "return state&&state.enabled?state.count:0;})();";
    }

    /**
     * Same rule as status, but yields an object with the enabled flag and both the hidden and
     * possible counts, each 0 unless enabled.
     */
    static String statusDetails() {
        return "(function(){var state=window['" + STATE_KEY + "'];"
                + "return {enabled:!!(state&&state.enabled),"
                + "hidden:state&&state.enabled?state.count:0,"
                + "possible:state&&state.enabled?state.possible:0};})();";
    }
}
