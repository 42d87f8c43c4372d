/*
 * Shows the service agreement page in a WebView, keeps every followed link inside that same view,
 * and stops loading whenever the TLS certificate check fails.
 */
package com.belberex.hp.fragment;

import android.net.http.SslError;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belberex.hp.R;

/**
 * 
 * ServiceAgreementFragment 服务协议
 *
 */
public class ServiceAgreementFragment extends BaseFragment{

	private View view;
	private static final String SERVICE_AGREEMENT_URL = "http://www.vendor.example/about/app_license.html";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.activity_service_agreement, container, false);
		WebView mWebView = (WebView)view.findViewById(R.id.service_agreement);
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true after loading the URL here keeps navigation in this WebView
				// instead of handing it to another app.
				view.loadUrl(url);
				return true;
			}
			
			@Override
			public void onReceivedSslError(WebView view,
					SslErrorHandler handler, SslError error) {
				handler.cancel();// 证书无效时停止加载
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}
		});
		// Loading starts as soon as the view is built, before the fragment returns it.
		mWebView.loadUrl(SERVICE_AGREEMENT_URL);
		return view;
	}
	
	@Override
	public void initView() {
		
	}

	@Override
	public void bindEvent() {
		
	}

	@Override
	public void initData() {
		
	}
}
