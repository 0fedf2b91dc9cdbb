package mp.lib.model;

import java.io.Serializable;

import billing.lib.Loggers;

public final class PaymentOption implements Serializable{
	
	private String amount;
	private String code;
	private String productName;
	private String shortcode;
	private String keyword;
	private String currency;
	private String creditsAmount;
	private String creditsName;
	private String optInKeyword;
	private String optInShortcode;
	private boolean vatIncluded;
	private boolean recurring;
	private boolean convertCredits = true;
	private double creditsMultiplier = 1;
	private String display;
	private String creditsDisplay;
	private String displayPattern;
	private String creditsPattern;
	private String optInMtPattern;
	private String optInPattern;
	private String optInCode;
	
	
	public final String getAmount(){
		return amount;
	}
	
	public final void setCreditsMultiplier(double multiplier){
		creditsMultiplier = multiplier;
	}
	
	public final void setAmount(String amount){
		this.amount = amount;
	}
	
	public final void setVatIncluded(boolean vatIncluded){
		this.vatIncluded = vatIncluded;
	}
	
	public final String getCurrency(){
		return currency;
	}
	
	public final void setCurrency(String currency){
		this.currency = currency;
	}
	
	public final void setRecurring(boolean recurring){
		this.recurring = recurring;
	}
	
	
	public final String getCode(){
		return code;
	}
	
	public final void setCode(String code){
		this.code = code;
	}
	
	public final void setConvertCredits(boolean convertCredits){
		this.convertCredits = convertCredits;
	}
	
	public final void setDisplay(String display){
		this.display = display;
	}
	
	public final boolean isVatIncluded(){
		return vatIncluded;
	}
	
	public final String getDisplay(){
		return display;
	}
	
	public final void setProductName(String productName){
		this.productName = productName;
	}
	
	public final String getProductName(){
		return productName;
	}
	
	public final void setShortcode(String shortcode){
		this.shortcode = shortcode;
	}
	
	public final String getShortcode(){
		return shortcode;
	}
	
	public final void setKeyword(String keyword){
		this.keyword = keyword;
	}
	
	public final String getKeyword(){
		return keyword;
	}
	
	public final void setCreditsAmount(String credits){
		this.creditsAmount = credits;
	}
	
	public final String getCreditsName(){
		return creditsName;
	}
	
	public final void setCreditsNameValue(String name){
		this.creditsName = name;
	}
	
	public final String getOptInShortcode() {
		return optInShortcode;
	}

	public final void setCreditsDisplay(String creditsDisplay){
		this.creditsDisplay = creditsDisplay;
	}

	public final String getOptInKeyword() {
		return optInKeyword;
	}

	public final void setOptInShortcode(String optInShortcode) {
		this.optInShortcode = optInShortcode;
	}

	public final String getOptInMtPattern() {
		return optInMtPattern;
	}

	public final void setOptInKeyword(String optInKeyword) {
		this.optInKeyword = optInKeyword;
	}

	public final void setOptInMtPattern(String optInMtPattern) {
		this.optInMtPattern = optInMtPattern;
	}

	public final boolean isRecurring() {
		return recurring;
	}
	
	public final String getOptInPattern() {
		return optInPattern;
	}

	public final void setOptInPattern(String pattern) {
		this.optInPattern = pattern;
	}
	
	public final String getDisplayPattern() {
		return creditsPattern;
	}

	public final void setDisplayPattern(String pattern) {
		this.creditsPattern = pattern;
	}
	
	public final String getCreditsPattern() {
		return displayPattern;
	}

	public final void setCreditsPattern(String pattern) {
		this.displayPattern = pattern;
	}
	
	public final String getOptInCode() {
		return optInCode;
	}
	
	public final void setOptInCode(String code) {
		this.optInCode = code;
	}
	
	public final double getCreditsMultiplier(){
		return creditsMultiplier;
	}
	
	public final boolean isConvertCredits(){
		return convertCredits;
	}

	public final String getCreditsText(){
		String amount = creditsAmount;
		if(convertCredits && creditsAmount != null){
			amount = computeCreditsAmount();
			if(amount != null)
				amount = creditsDisplay.replaceFirst(creditsAmount, amount);
		}
		else 
			amount = creditsDisplay;
		
		return amount;
	}
	
	@Override
	public final String toString(){
		String priceStr = "Price [amount=" + amount + ", code=" + code + ", productName=" + productName
				+ ", creditsAmount=" + creditsAmount + ", creditsDisplay=" + creditsDisplay + ", creditsName=" + creditsName
				+ ", currency=" + currency + ", display=" + display + ", keyword="
				+ keyword + ", optInKeyword=" + optInKeyword + ", optInMtPattern=" + optInMtPattern + ", optInShortcode=" + optInShortcode
				+ ", shortcode=" + shortcode + ", vatIncluded=" + vatIncluded + "]";
		return priceStr;
	}
	
	/**
	 * Convert the credits amount related to the credits multiplier.
	 */
	public final String computeCreditsAmount(){
		String converted = creditsAmount;
		if(convertCredits){
			try{
				int credits = Integer.parseInt(creditsAmount);
				double amount = credits * creditsMultiplier;
				converted = Integer.toString((int)Math.floor(amount));
			}
			catch(NumberFormatException e){
				Loggers.logger.debug("Failed to parse credit amount: '" + creditsAmount + "'");
				
			}
		}
		return converted;
	}
}
